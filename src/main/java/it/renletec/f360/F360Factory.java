/*
 * Builds and manages the navigation tree for an F360 device: a device node whose children each
 * pair a title key, a panel and a help page. Every child made through createNode is also recorded
 * in the static devMap by device and panel type, so later calls can enable or disable panels by
 * type without walking the tree. updateNodes derives those enabled states from firmware age,
 * hardware configuration, configuration validity and the Rass mode, and the device's main panel
 * calls it on each control refresh. disposeDeviceTree releases the registered panels and drops the
 * device's entry, while saveTextConfig writes the device's configuration as a plain-text report.
 */
package it.renletec.f360;

import it.renletec.f3xx.DevTreeNode;
import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.Messages;
import it.renletec.f3xx.TreeNode;
import it.renletec.f3xx.operator.OperatorGUI;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.f3xx.panels.DigitalOut;
import it.renletec.f3xx.panels.OutmA;
import it.renletec.fls.Diameter;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.Rounding;
import it.renletec.fls.rass.Rass;
import it.renletec.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class F360Factory
{

	/**
	 * Identifies each child panel of a device node; the constant's name also forms the help page
	 * file name in createNode.
	 */
	public static enum PanelType
	{
		MAIN,
		FACTORY_CALIBRATION,
		SETTINGS,
		CALIBRATION,
		OUTPUT_MA,
		OUTPUT_DIG,
		SIMULATION,
		VIEW_DATA,
		DOWNLOAD_DATA
	};
	
	/**
	 * Keeps a tree node together with the model that displays it, so the enabling code can notify
	 * that model after changing the node.
	 */
	protected static class TreeElement
	{
		public TreeNode node;
		public TreeModel model;
	
		public TreeElement(TreeNode node, TreeModel model)
		{
			this.node = node;
			this.model = model;
		}
	}

	/**
	 * Registry of child nodes per device, filled by createNode and emptied by disposeDeviceTree.
	 * The device node itself is never stored, so enable and disable calls leave it alone. Being a
	 * Hashtable, it cannot hold a null device or a null panel type.
	 */
	public static Hashtable<FlsDevice, Hashtable<PanelType, TreeElement>> devMap =
			new Hashtable<FlsDevice, Hashtable<PanelType, TreeElement>>();

	/**
	 * Creates a child node and registers it under its device and panel type, creating the device's
	 * inner map on first use. Registering the same type twice for one device replaces the earlier
	 * entry. The help page is named from the type, so SETTINGS gives F360_SETTINGS.html.
	 */
	protected static TreeNode createNode(FlsDevice dev, PanelType pt, String title, JPanel panel, TreeModel model)
	{
		TreeNode node = new TreeNode(
			title,
			dev,
			panel,
			"F360_" + pt.name() + ".html");
		Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);
		if (nodeMap == null)
		{
			nodeMap = new Hashtable<PanelType, TreeElement>();
			devMap.put(dev, nodeMap);
		}
		nodeMap.put(pt, new TreeElement(node, model));
		return node;
	}

	/**
	 * Applies the flag to every registered panel of the device by passing an empty exception list.
	 */
	public static void panelsSetEnabled(FlsDevice dev, boolean en)
	{
		panelsSetEnabledExcept(dev, en, new PanelType[0]);
	}

	/**
	 * Sets the enabled flag on each registered panel whose type is not in exceptions; a device
	 * with no registered panels is ignored.
	 */
	public static void panelsSetEnabledExcept(FlsDevice dev, boolean en, PanelType[] exceptions)
	{
		Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);
		if (nodeMap == null)
			return;
		List<PanelType> excList = Arrays.asList(exceptions);
		for (Map.Entry<PanelType, TreeElement> entry : nodeMap.entrySet())
			if (!excList.contains(entry.getKey()))
			{
				TreeNode node = entry.getValue().node;
				TreeModel model = entry.getValue().model;
				node.setEnabled(en);
				// Passes the node's unchanged user object back to the model so its listeners are
				// told the node changed and the tree can redraw its enabled state.
				model.valueForPathChanged(new TreePath(node.getPath()), node.getUserObject());
			}
	}

	/**
	 * Changes a single panel type; does nothing if the device or that type was never registered,
	 * as with FACTORY_CALIBRATION outside operator mode.
	 */
	public static void panelSetEnabled(FlsDevice dev, PanelType panel, boolean en)
	{
		Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);
		if (nodeMap == null)
			return;
		for (Map.Entry<PanelType, TreeElement> entry : nodeMap.entrySet())
			if (entry.getKey().equals(panel))
			{
				TreeNode node = entry.getValue().node;
				TreeModel model = entry.getValue().model;
				node.setEnabled(en);
				model.valueForPathChanged(new TreePath(node.getPath()), node.getUserObject());
				break;
			}
	}

	/**
	 * The device node gets the main panel but is not registered, so it stays outside devMap; every
	 * child goes through createNode.
	 */
	public static DevTreeNode buildDeviceTree(FlsDevice dev, TreeModel model)
	{
		DevTreeNode devNode = new DevTreeNode(
			Messages.getString("Device.F360") + " - " + dev.getSerial(),
			dev,
			new F360MainPanel(dev),
			"F360.html");
		// The factory calibration panel exists only in operator mode and, being added first, then
		// heads the child list.
		if (OperatorGUI.hasOperatorMode())
		{
			JPanel fcp = OperatorGUI.buildF360FactoryCalibration(dev);
			devNode.add(createNode(dev, PanelType.FACTORY_CALIBRATION, "FactoryCalibration.Title", fcp, model));
		}
		TreeNode node = createNode(dev, PanelType.SETTINGS, "Settings.Title", new F360Settings(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.CALIBRATION, "Calibration.Title", new F360Calibration(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.OUTPUT_MA, "OutputMa.Title", new OutmA(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.OUTPUT_DIG, "OutputDig.Title", new DigitalOut(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.SIMULATION, "Simulation.Title", new F360Simulation(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.VIEW_DATA, "ViewData.Title", new F360ViewData(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.DOWNLOAD_DATA, "DownloadData.Title", new F360DownloadData(dev), model);
		devNode.add(node);
		return devNode;
	}

	/**
	 * Recomputes enabled states in steps where later calls override earlier ones, so the order
	 * matters. With a valid D_MAX configuration all panels are enabled; an invalid configuration
	 * then leaves only SETTINGS enabled.
	 */
	public static void updateNodes(FlsDevice device)
	{
		F360 dev = (F360) device;
		F360Config cfg = (F360Config) dev.getConfig();
		// With old firmware or a hardware config other than D_MAX, every registered panel is
		// disabled. The main node stays usable because it is not registered in devMap.
		if (dev.isOldFW() || cfg.getHwCfg().getNumber() != flssvc.Messages.hwCfgT.D_MAX_VALUE)
			panelsSetEnabled(dev, false);
		else
		{
			panelsSetEnabled(dev, true);
			if (!cfg.isConfigValid())
				panelsSetEnabledExcept(dev, false, new PanelType[] { F360Factory.PanelType.SETTINGS });
		}
        // In Rass client mode the download panel is disabled whatever the checks above decided.
        if (FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT)
        	panelSetEnabled(dev, F360Factory.PanelType.DOWNLOAD_DATA, false);
        // Runs last so factory calibration stays enabled even when the checks above disabled
        // everything; for example, old firmware in client mode leaves only this panel enabled.
        // Without operator mode the type is unregistered and this call has no effect.
        panelSetEnabled(dev, PanelType.FACTORY_CALIBRATION, true);
	}

	/**
	 * Disposes each registered panel that is a DataPanel, then removes the device from devMap. The
	 * device node's own panel is not in the map and is not disposed here.
	 */
	public static void disposeDeviceTree(DevTreeNode devNode)
	{
		FlsDevice dev = devNode.getDevice();
		Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);
		if (nodeMap != null)
		{
			for (TreeElement element : nodeMap.values())
			{
				TreeNode treeNode = element.node;
				JPanel panel = treeNode.getPanel();
				if (panel instanceof DataPanel)
					((DataPanel) panel).dispose();
			}
			nodeMap.clear();
			devMap.remove(dev);
		}
	}
	
	/**
	 * Writes one label and value line per setting, with labels left-justified to 20 characters and
	 * CRLF line ends. A null device writes nothing. If the file cannot be opened the error is
	 * logged and nothing is written, and the writer is closed in every case.
	 */
	public static void saveTextConfig(FlsDevice dev, File file)
	{
		if (dev == null)
			return;
		Logger.getInstance().info("Saving Config to: " + file.getName() + ".");
		F360Config cfg = (F360Config) dev.getConfig();
		PrintWriter out = null;
		try
		{
			// Unit strings are resolved once and reused as suffixes on the lines below.
			String flowUnit = Messages.getString("FlowUnit." + cfg.getFlowUnit().name());
			String volUnit = Messages.getString("TotUnit." + cfg.getTotUnit().name());
			String timeUnit = Messages.getString("TimeUnit.s");
			String velUnit = Messages.getString("VelUnit.m_s");
			out = new PrintWriter(file);
			out.write(String.format("%s - %s\r\n", Messages.getString("Device." + dev.getModelName()), dev.getSerial()));
			out.write("\r\n");
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("SettingsPanel.MaterialText"), Messages.getString("PipeType." + cfg.getPipeType())));
			out.write(String.format("%-20s:  ", Messages.getString("SettingsPanel.DiamText")));
			Diameter diam = cfg.getDiam();
			// A diameter outside the predefined list is written as the stored custom number.
			if (Diameter.OTHER.equals(diam))
				out.write(String.valueOf(cfg.getCustomDiam()));
			else
				out.write(getDiamString(diam));
			out.write("\r\n");
			double value;
			// The number of digits in this format is sized from the K factor that it formats.
			DecimalFormat decimalFormat = new DecimalFormat(Rounding.digitsToFormat(cfg.getPpl(), F3xxConfig.PPL_DIGITS));
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("FactoryCalibration.KFactor"), decimalFormat.format(cfg.getPpl())));
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("CalibrationPanel.FlowUnitText"), flowUnit));
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("CalibrationPanel.TotUnitText"), volUnit));
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("CalibrationPanel.FiltAvgText"), Messages.getString("FiltAvg." + cfg.getFiltAvg().name())));
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("CalibrationPanel.FiltSensText"), Messages.getString("FiltSens." + cfg.getFiltSens().name())));
			decimalFormat = new DecimalFormat(F3xxConfig.CUTOFF_TH_FORMAT);
			out.write(String.format("%-20s:  %s %s\r\n",
				Messages.getString("CalibrationPanel.CutoffThText"), decimalFormat.format(cfg.getCutOffTh()), velUnit));
			decimalFormat = new DecimalFormat(F3xxConfig.CUTOFF_DLY_FORMAT);
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("CalibrationPanel.CutoffDlyText"), Messages.getString("CutoffDelay." + cfg.getCutOffDelay().name())));
			decimalFormat = new DecimalFormat(F3xxConfig.SIGNAL_ADJ_PERC_FORMAT);
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("CalibrationPanel.signalAdjText"), decimalFormat.format(cfg.getSensGain() - 1.0)));
			value = cfg.getFlow4ma();
			// Each flow value gets a format built from that value and FLOW_DIGITS, so the 4 mA and
			// 20 mA lines can show different decimal counts.
			decimalFormat = new DecimalFormat(Rounding.digitsToFormat(value, F3xxConfig.FLOW_DIGITS));
			out.write(String.format("%-20s:  %s %s\r\n",
				Messages.getString("OutmA.4maFlowText"), decimalFormat.format(value), flowUnit));
			value = cfg.getFlow20ma();
			decimalFormat = new DecimalFormat(Rounding.digitsToFormat(value, F3xxConfig.FLOW_DIGITS));
			out.write(String.format("%-20s:  %s %s\r\n",
				Messages.getString("OutmA.20maFlowText"), decimalFormat.format(value), flowUnit));
			out.write(String.format("%-20s:  %s\r\n",
				Messages.getString("DigitalOut.ModeText"), Messages.getString("DigitalOutMode." + cfg.getDigitalOutMode().name())));
			// Extra lines depend on the output mode number: 1 and 2 add a set point and
			// hysteresis, 3 and 4 add max and min set points plus hysteresis, and 5 adds a volume
			// and a pulse width. Any other number adds nothing.
			switch (cfg.getDigitalOutMode().getNumber())
			{
				case 1:
				case 2:
					value = cfg.getDigitalOutSP1();
					decimalFormat = new DecimalFormat(Rounding.digitsToFormat(value, F3xxConfig.FLOW_DIGITS));
					out.write(String.format("%-20s:  %s %s\r\n",
					Messages.getString("DigitalOut.SetPointText"), decimalFormat.format(value), flowUnit));
					value = cfg.getDigitalOutHyst();
					decimalFormat = new DecimalFormat(Rounding.digitsToFormat(value, F3xxConfig.FLOW_DIGITS));
					out.write(String.format("%-20s:  %s %s\r\n",
					Messages.getString("DigitalOut.HysteresisText"), decimalFormat.format(value), flowUnit));
					break;
				case 3:
				case 4:
					value = cfg.getDigitalOutSP1();
					decimalFormat = new DecimalFormat(Rounding.digitsToFormat(value, F3xxConfig.FLOW_DIGITS));
					out.write(String.format("%-20s:  %s %s\r\n",
					Messages.getString("DigitalOut.SetPointMaxText"), decimalFormat.format(value), flowUnit));
					value = cfg.getDigitalOutSP2();
					decimalFormat = new DecimalFormat(Rounding.digitsToFormat(value, F3xxConfig.FLOW_DIGITS));
					out.write(String.format("%-20s:  %s %s\r\n",
					Messages.getString("DigitalOut.SetPointMinText"), decimalFormat.format(value), flowUnit));
					value = cfg.getDigitalOutHyst();
					decimalFormat = new DecimalFormat(Rounding.digitsToFormat(value, F3xxConfig.FLOW_DIGITS));
					out.write(String.format("%-20s:  %s %s\r\n",
					Messages.getString("DigitalOut.HysteresisText"), decimalFormat.format(value), flowUnit));
					break;
				case 5:
					value = cfg.getDigitalOutSP1();
					decimalFormat = new DecimalFormat(Rounding.digitsToFormat(value, F3xxConfig.VOL_DIGITS));
					out.write(String.format("%-20s:  %s %s\r\n",
					Messages.getString("DigitalOut.VolumeText"), decimalFormat.format(value), volUnit));
					value = cfg.getDigitalOutLen();
					decimalFormat = new DecimalFormat(F3xxConfig.PULSE_W_FORMAT);
					out.write(String.format("%-20s:  %s %s\r\n",
					Messages.getString("DigitalOut.WidthText"), decimalFormat.format(value), timeUnit));
					break;
			}
		}
		catch (FileNotFoundException e)
		{
			Logger.getInstance().error(e);
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}
	/**
	 * Returns a localized name for predefined diameters that have a resource key. Otherwise it
	 * joins the D and DN parts, skipping any part equal to NC, so both NC gives an empty string.
	 * The D part keeps a trailing space before the DN part.
	 */
	public static String getDiamString(Diameter diam)
	{
		if (diam == null)
			return "";
		if (diam.getResource() != null)
			return Messages.getString("Diameter." + diam.getResource());
		StringBuffer sb = new StringBuffer();
		if (diam.getD() != Diameter.D.NC)
			sb.append(String.format("%s %s ", Messages.getString("Diameter.D"), diam.getD().toString()));
		if (diam.getDN() != Diameter.D.NC)
			sb.append(String.format("%s %s", Messages.getString("Diameter.DN"), diam.getDN().toString()));
		return sb.toString();
	}
	
}
