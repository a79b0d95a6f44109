/*
 * Builds the navigation tree for one device. It creates a root node that carries the main panel,
 * then adds one child node per panel through the inherited createNode helper, in a fixed order.
 * Most panels are F360 ones, while calibration, simulation and view data use the F663 variants. A
 * factory calibration node comes first only when operator mode is on, so every later child shifts
 * down by one position in that case.
 */
package it.renletec.f663;

import it.renletec.f360.F360DownloadData;
import it.renletec.f360.F360Factory;
import it.renletec.f360.F360MainPanel;
import it.renletec.f360.F360Settings;
import it.renletec.f3xx.DevTreeNode;
import it.renletec.f3xx.Messages;
import it.renletec.f3xx.TreeNode;
import it.renletec.f3xx.operator.OperatorGUI;
import it.renletec.f3xx.panels.DigitalOut;
import it.renletec.f3xx.panels.OutmA;
import it.renletec.fls.FlsDevice;

import javax.swing.JPanel;
import javax.swing.tree.TreeModel;

public class F663Factory extends F360Factory {

    public static DevTreeNode buildDeviceTree(final FlsDevice dev, final TreeModel model) {
        // The root label is the localized model name plus the serial, e.g. "<model> - 12345"; dev
        // must be non-null because getSerial is called on it here.
        final DevTreeNode devNode = new DevTreeNode(Messages.getString("Device.F663") + " - " + dev.getSerial(), dev, new F360MainPanel(dev), "F660.html"); //$NON-NLS-1$ //$NON-NLS-2$
        if (OperatorGUI.hasOperatorMode()) {
            final JPanel fcp = OperatorGUI.buildF663FactoryCalibration(dev);
            devNode.add(createNode(dev, PanelType.FACTORY_CALIBRATION, "FactoryCalibration.Title", fcp, model)); //$NON-NLS-1$
        }
        TreeNode node = createNode(dev, PanelType.SETTINGS, "Settings.Title", new F360Settings(dev), model); //$NON-NLS-1$
        devNode.add(node);
        node = createNode(dev, PanelType.CALIBRATION, "Calibration.Title", new F663Calibration(dev), model); //$NON-NLS-1$
        devNode.add(node);
        node = createNode(dev, PanelType.OUTPUT_MA, "OutputMa.Title", new OutmA(dev), model); //$NON-NLS-1$
        devNode.add(node);
        node = createNode(dev, PanelType.OUTPUT_DIG, "OutputDig.Title", new DigitalOut(dev), model); //$NON-NLS-1$
        devNode.add(node);
        node = createNode(dev, PanelType.SIMULATION, "Simulation.Title", new F663Simulation(dev), model); //$NON-NLS-1$
        devNode.add(node);
        node = createNode(dev, PanelType.VIEW_DATA, "ViewData.Title", new F663ViewData(dev), model); //$NON-NLS-1$
        devNode.add(node);
        node = createNode(dev, PanelType.DOWNLOAD_DATA, "DownloadData.Title", new F360DownloadData(dev), model); //$NON-NLS-1$
        devNode.add(node);
        return devNode;
    }
}
