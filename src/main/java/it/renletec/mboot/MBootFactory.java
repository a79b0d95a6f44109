/*
 * Keeps a table of Swing tree nodes per device, keyed by panel type, and switches their enabled
 * state while notifying each node's tree model. createNode fills the table; the enable methods and
 * disposeDeviceTree read it and return at once for a device with no entry. buildDeviceTree makes
 * the device's top node, named from the model MBoot reports, and does not add it to the table.
 * disposeDeviceTree releases the DataPanels of registered nodes and drops the device's entry.
 */
package it.renletec.mboot;

import flssvc.Messages;

import it.renletec.f3xx.DevTreeNode;
import it.renletec.f3xx.TreeNode;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.FlsDevice;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * MBoot tree generator
 *
 */
public class MBootFactory {
    /**
     * Key for the table; its name also builds the node's help page name.
     */
    public enum PanelType {
    	MAIN
    }

    protected static class TreeElement {
        public TreeNode node;
        public TreeModel model;

        public TreeElement(TreeNode node, TreeModel model) {
            this.node = node;
            this.model = model;
        }
    }

    /**
     * Shared by all devices; Hashtable locks each call, but iteration over a device's entries is
     * not locked.
     */
    public static Hashtable<FlsDevice, Hashtable<PanelType, TreeElement>> devMap = new Hashtable<FlsDevice, Hashtable<PanelType, TreeElement>>();

    protected static TreeNode createNode(
            FlsDevice dev,
            PanelType pt,
            String title,
            JPanel panel,
            TreeModel model) {
        // For MAIN the help page is "MBOOT_MAIN.html"; putting the same type again replaces the
        // earlier entry.
        TreeNode node = new TreeNode(title, dev, panel, "MBOOT_" + pt.name() + ".html");
        Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);

        if (nodeMap == null) {
            nodeMap = new Hashtable<PanelType, TreeElement>();
            devMap.put(dev, nodeMap);
        }

        nodeMap.put(pt, new TreeElement(node, model));
        return node;
    }

    public static void panelsSetEnabled(FlsDevice dev, boolean en)  {
        // An empty exclusion array means every registered node of the device is changed.
        panelsSetEnabledExcept(dev, en, new PanelType[0]);
    }

    public static void panelsSetEnabledExcept(
            FlsDevice dev,
            boolean en,
            PanelType[] excludedPanels) {
        Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);

        if (nodeMap == null)
            return;

        List<PanelType> excList = Arrays.asList(excludedPanels);

        for (Map.Entry<PanelType, TreeElement> entry : nodeMap.entrySet()) {
            if (!excList.contains(entry.getKey())) {
                TreeNode node = entry.getValue().node;
                TreeModel model = entry.getValue().model;

                node.setEnabled(en);
                // Passing the node's own user object back lets the model tell its listeners, so
                // views redraw the new enabled state.
                model.valueForPathChanged(new TreePath(node.getPath()), node.getUserObject());
            }
        }
    }

    public static void panelSetEnabled(
            FlsDevice dev,
            PanelType panel,
            boolean en) {
        Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);

        if (nodeMap == null)
            return;

        for (Map.Entry<PanelType, TreeElement> entry : nodeMap.entrySet()) {
            if (!entry.getKey().equals(panel))
                continue;

            TreeNode node = entry.getValue().node;
            TreeModel model = entry.getValue().model;

            node.setEnabled(en);
            model.valueForPathChanged(new TreePath(node.getPath()), node.getUserObject());

            // A panel type appears at most once per device, so the search ends at the first match.
            break;
        }
    }

    public static DevTreeNode buildDeviceTree(FlsDevice dev, TreeModel model) {
    	// Get device serial
        String serial=dev.getSerial();
        // Keeps only the last 12 characters, so a 14-character serial "ABCDEFGHIJKLMN" becomes
        // "CDEFGHIJKLMN".
        if(serial.length()>12){
        	serial=serial.substring(serial.length()-12);
        }
        
        // Cast requires dev to be an MBoot.
        Messages.reportDeviceT.modelT dModel = ((MBoot)dev).getDeviceType();
        String name=null;
        if(dModel!=null){
        	// Resource key is "Device." plus the model name, for example "Device.M900".
        	name=it.renletec.f3xx.Messages.getString("Device." + dModel.name());
    	} else {
			name=it.renletec.f3xx.Messages.getString("Device.MBoot");
    	}
        
        // Create device node
        DevTreeNode devNode = new DevTreeNode(name, dev, new MBootMainPanel(dev), "MBoot.html");

    	return devNode;
    }
    
	public static void updateNodes(FlsDevice d) {
		panelSetEnabled(d, PanelType.MAIN, true);
	}

    public static void disposeDeviceTree(DevTreeNode devNode) {
        FlsDevice dev = devNode.getDevice();
        Hashtable<PanelType, TreeElement> nodeMap = devMap.get(dev);

        if (nodeMap != null) {
            // Only DataPanel panels are disposed; other panel types are left alone.
            for (TreeElement te : nodeMap.values()) {
                TreeNode tn = te.node;
                JPanel panel = tn.getPanel();

                if (panel instanceof DataPanel)
                    ((DataPanel)panel).dispose();
            }

            nodeMap.clear();
            devMap.remove(dev);
        }
    }
    
    public static void saveTextConfig(FlsDevice dev, File file) {
    	// Not yet implemented
    	return;
    }
}
