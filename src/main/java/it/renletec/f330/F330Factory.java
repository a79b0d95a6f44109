/*
 * Builds the navigation tree for one F330 device, keeps its panels enabled or disabled to match
 * the device state, and writes the device configuration as a readable text file. buildDeviceTree
 * makes each panel node through createNode, which stores the node and its tree model in the
 * inherited devMap, keyed first by device and then by panel type. updateNodes later switches those
 * same entries on and off through the inherited panel-enabling helpers. saveTextConfig reads the
 * F330Config and prints labelled lines, formatting numbers with the digit and format rules from
 * F3xxConfig.
 */
package it.renletec.f330;

import it.renletec.f360.F360Factory;
import it.renletec.f3xx.DevTreeNode;
import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.Messages;
import it.renletec.f3xx.TreeNode;
import it.renletec.f3xx.operator.OperatorGUI;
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
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.tree.TreeModel;

public class F330Factory extends F360Factory {

	/**
	 * The help page name comes from the panel type, so SETTINGS gives "F330_SETTINGS.html". The
	 * inner map for a device is created on its first node. A second call for the same device and
	 * panel type replaces the earlier entry, so only the latest node is reachable by updateNodes.
	 */
	protected static TreeNode createNode(FlsDevice dev, PanelType pt,
			String title, JPanel panel, TreeModel model) {
		TreeNode node = new TreeNode(title, dev, panel, "F330_" + pt.name() + ".html");
		Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);
		if(nodeMap == null) {
			nodeMap = new Hashtable<PanelType, TreeElement>();
			devMap.put(dev, nodeMap);
		}
		nodeMap.put(pt, new TreeElement(node, model));
		return node;
	}

	/**
	 * Child nodes appear under the device node in the order they are added here. The factory
	 * calibration node is added first, and only when operator mode is on, so its presence depends
	 * on that flag at build time. Every panel is constructed with the same device.
	 */
	public static DevTreeNode buildDeviceTree(FlsDevice dev, TreeModel model) {
		DevTreeNode devNode = new DevTreeNode(Messages.getString("Device.F330")+
				" - "+dev.getSerial(), 
					dev, new F330MainPanel(dev), "F330.html");	
		if(OperatorGUI.hasOperatorMode()) {
			JPanel fcp = OperatorGUI.buildF330FactoryCalibration(dev);
			devNode.add(createNode(dev, PanelType.FACTORY_CALIBRATION, 
					"FactoryCalibration.Title", fcp, model));
			
		}
		TreeNode node = createNode(dev, PanelType.SETTINGS, 
				"Settings.Title", new F330Settings(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.CALIBRATION, 
				"Calibration.Title", new F330Calibration(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.OUTPUT_MA, 
				"OutputMa.Title", new OutmA(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.OUTPUT_DIG, 
				"OutputDig.Title", new DigitalOut(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.SIMULATION, 
				"Simulation.Title", new F330Simulation(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.VIEW_DATA, 
				"ViewData.Title", new F330ViewData(dev), model);
		devNode.add(node);
		node = createNode(dev, PanelType.DOWNLOAD_DATA, 
				"DownloadData.Title", new F330DownloadData(dev), model);
		devNode.add(node);
		return devNode;
	}
	
	/**
	 * The order of these steps matters, because each later call overrides the earlier ones. All
	 * panels are enabled first. An invalid config then disables everything except settings. RASS
	 * client mode then disables data download. For example, an invalid config in client mode
	 * leaves only settings and factory calibration enabled.
	 */
	public static void updateNodes(FlsDevice device) {
		F330 dev = (F330) device;
		F330Config cfg = (F330Config) dev.getConfig();
		
		panelsSetEnabled(dev, true);
		if(!cfg.isConfigValid()) {
			panelsSetEnabledExcept(dev, false, new PanelType[] {
					PanelType.SETTINGS
			});
		}
		if(FlsDriver.getInstance().getRass().getMode() == Rass.RassMode.CLIENT) {
			panelSetEnabled(dev, PanelType.DOWNLOAD_DATA, false);
		}
		// This step re-enables factory calibration after the invalid-config step may have turned
		// it off.
		panelSetEnabled(dev, PanelType.FACTORY_CALIBRATION, true);
	}
	
	/**
	 * A null device returns without writing anything. Each line ends in CRLF, and labels are
	 * left-aligned and padded to 20 characters. A FileNotFoundException is logged and nothing is
	 * written; the finally block closes the writer whenever it was opened.
	 */
	public static void saveTextConfig(FlsDevice dev, File file) {
		if(dev == null)
			return;
		Logger.getInstance().info("Saving Config to: " + file.getName() + '.');
		F330Config cfg = (F330Config) dev.getConfig();
		PrintWriter out = null;
		try {
			// Unit names are looked up once here and then reused as suffixes on every flow and
			// volume value below.
			String flowUnit = Messages.getString("FlowUnit."+cfg.getFlowUnit().name());
			String volUnit = Messages.getString("TotUnit."+cfg.getTotUnit().name());
			String timeUnit = Messages.getString("TimeUnit.s");
			out = new PrintWriter(file);
			out.write(String.format("%s - %s\r\n", 
						Messages.getString("Device." + dev.getModelName()), dev.getSerial()));
			out.write("\r\n");
			out.write(String.format("%-20s:  %s\r\n", 
					Messages.getString("SettingsPanel.MaterialText"), 
					Messages.getString("PipeType." + cfg.getPipeType())));
			out.write(String.format("%-20s:  ", Messages.getString("SettingsPanel.DiamText")));
			Diameter diam = cfg.getDiam();
			// A custom diameter is written as the raw number. Standard diameters use the inherited
			// getDiamString.
			if(Diameter.OTHER.equals(diam))
				out.write(String.valueOf(cfg.getCustomDiam()));
			else
				out.write(getDiamString(diam));
			out.write("\r\n");
			double v;
			// The K-factor's digits follow the K-factor itself.
			DecimalFormat df = new DecimalFormat(Rounding.digitsToFormat(cfg.getPpl(), F3xxConfig.PPL_DIGITS));
			out.write(String.format("%-20s:  %s\r\n", Messages.getString("FactoryCalibration.KFactor"), 
					df.format(cfg.getPpl())));
			out.write(String.format("%-20s:  %s\r\n", 
					Messages.getString("CalibrationPanel.FlowUnitText"), flowUnit));
			out.write(String.format("%-20s:  %s\r\n", 
					Messages.getString("CalibrationPanel.TotUnitText"), volUnit));
			out.write(String.format("%-20s:  %s\r\n", 
					Messages.getString("CalibrationPanel.FiltAvgText"), 
					Messages.getString("FiltAvg."+cfg.getFiltAvg().name())));
			out.write(String.format("%-20s:  %s\r\n", 
					Messages.getString("CalibrationPanel.FiltSensText"), 
					Messages.getString("FiltSens."+cfg.getFiltSens().name())));
			// The sensor gain is shown as its offset from 1, so a gain of 1.05 is passed to the
			// format as 0.05.
			df = new DecimalFormat(F3xxConfig.SIGNAL_ADJ_PERC_FORMAT);
			out.write(String.format("%-20s:  %s\r\n", 
					Messages.getString("CalibrationPanel.signalAdjText"), 
					df.format(cfg.getSensGain()-1.0)));
			v = cfg.getFlow4ma();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("OutmA.4maFlowText"), 
					df.format(v),
					flowUnit));
			v = cfg.getFlow20ma();
			df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
			out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("OutmA.20maFlowText"), 
					df.format(v),
					flowUnit));
			out.write(String.format("%-20s:  %s\r\n", 
					Messages.getString("DigitalOut.ModeText"), 
					Messages.getString("DigitalOutMode."+cfg.getDigitalOutMode().name())));
			// The mode number chooses the extra lines. Modes 1 and 2 print one set point and the
			// hysteresis. Modes 3 and 4 print maximum and minimum set points plus the hysteresis.
			// Mode 5 prints a volume threshold in the total unit and a pulse width in seconds. Any
			// other mode prints only the mode line above.
			switch(cfg.getDigitalOutMode().getNumber()) {
			case 1:	
			case 2:	
				v = cfg.getDigitalOutSP1();
				df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
				out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("DigitalOut.SetPointText"), 
					df.format(v),
					flowUnit));
				v = cfg.getDigitalOutHyst();
				df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
				out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("DigitalOut.HysteresisText"), 
					df.format(v),
					flowUnit));
				break;
			case 3:	
			case 4:
				v = cfg.getDigitalOutSP1();
				df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
				out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("DigitalOut.SetPointMaxText"), 
					df.format(v),
					flowUnit));
				v = cfg.getDigitalOutSP2();
				df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
				out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("DigitalOut.SetPointMinText"), 
					df.format(v),
					flowUnit));
				v = cfg.getDigitalOutHyst();
				df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.FLOW_DIGITS));
				out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("DigitalOut.HysteresisText"), 
					df.format(v),
					flowUnit));
				break;
			case 5:
				v = cfg.getDigitalOutSP1();
				df = new DecimalFormat(Rounding.digitsToFormat(v, F3xxConfig.VOL_DIGITS));
				out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("DigitalOut.VolumeText"), 
					df.format(v),
					volUnit));
				v = cfg.getDigitalOutLen();
				df = new DecimalFormat(F3xxConfig.PULSE_W_FORMAT);
				out.write(String.format("%-20s:  %s %s\r\n", 
					Messages.getString("DigitalOut.WidthText"), 
					df.format(v),
					timeUnit));
				break;
			default: break;
			}
		} catch (FileNotFoundException e) {
			Logger.getInstance().error(e);
		} finally {
			if(out != null)
				out.close();
		}
	}
}
