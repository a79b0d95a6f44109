/*
 * Routes tree building, tree disposal, node refresh, images, display names and text config export
 * to the model-specific factories by switching on the device model. Models M900, M920 and unknown
 * have no factory here. For them buildTree and getImage return null, and disposal, node updates
 * and export do nothing. findDevice locates a device node by id among a parent's children, and
 * disposeDeviceTreeFromParent pairs that lookup with the model-specific disposal.
 */
package it.renletec.f3xx;

import it.renletec.f330.F330Factory;
import it.renletec.f360.F360Factory;
import it.renletec.f663.F663Factory;
import it.renletec.fls.FlsDevice;
import it.renletec.mboot.MBootFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * Factory class 
 * 
 */
public class FlsDevFactory {
	
	/**
	 * Images are fetched once, at class initialization, from classpath resources; MBoot_Image uses
	 * the same resource as F330_Image.
	 */
	private static final Image F330_Image = Toolkit.getDefaultToolkit()
			.getImage(MainWindow.class.getResource("/images/F330.jpg"));
	private static final Image F360_Image = Toolkit.getDefaultToolkit()
			.getImage(MainWindow.class.getResource("/images/F360.jpg"));
	private static final Image MBoot_Image = Toolkit.getDefaultToolkit()
			.getImage(MainWindow.class.getResource("/images/F330.jpg"));
	
	/**
	 * The private constructor
	 */
	private FlsDevFactory() {
	}
	
	/**
	 * Build device tree.
	 *
	 * @param dev  - the device
	 * @param model - current tree model
	 * @return the device tree node
	 */
	public static DevTreeNode buildTree(FlsDevice dev, TreeModel model){
		// Null is returned for M900, M920 and unknown, so callers must handle a missing tree.
		switch(dev.getModel())
		{
			case F330:
				return F330Factory.buildDeviceTree(dev, model);
			case F360:
				return F360Factory.buildDeviceTree(dev, model);
			case MBOOT:
				return MBootFactory.buildDeviceTree(dev, model);
			case F663:
				return F663Factory.buildDeviceTree(dev, model);
			case M900:
				break;
			case M920:
				break;
			case unknown:
				break;
		}
		return null;
	}
	
	/**
	 * Dispose the device associated tree
	 *
	 * @param node the root node 
	 * @param dev the device object
	 */
	private static void disposeDeviceTree(DevTreeNode node, FlsDevice dev)
	{
		switch(dev.getModel())
		{
			case F330:
				F330Factory.disposeDeviceTree(node);
				break;
			case F360:
				F360Factory.disposeDeviceTree(node);
				break;
			case MBOOT:
				MBootFactory.disposeDeviceTree(node);
				break;
			case F663:
				F663Factory.disposeDeviceTree(node);
				break;
			case M900:
				break;
			case M920:
				break;
			case unknown:
				break;
		}
		
	}
	
	/**
	 * Returns the matched node after disposing it, or null with nothing disposed when no child has
	 * the device's id.
	 */
	public static DevTreeNode disposeDeviceTreeFromParent(MutableTreeNode parent, FlsDevice dev)
	{
		DevTreeNode node = findDevice(parent, dev.getDeviceId());
		if(node != null)
		{
			disposeDeviceTree(node, dev);
		}
		return node;
	}
	
	/**
	 * The device is read from the node, so the node must hold one; it is returned for the caller's
	 * further use.
	 */
	public static FlsDevice disposeDeviceTree(DevTreeNode node)
	{
		FlsDevice dev = node.getDevice();
		disposeDeviceTree(node, dev);
		return dev;
	}
	
	/**
	 * Linear scan returning the first child whose device id matches. Each child is cast to
	 * DevTreeNode, so any other node type raises ClassCastException.
	 */
	public static DevTreeNode findDevice(MutableTreeNode parent, int dev_id)
	{
		for(Enumeration<?> en = parent.children(); en.hasMoreElements();)
		{
			DevTreeNode node = (DevTreeNode)en.nextElement();
			if(node.getDevice().getDeviceId() == dev_id)
				return node;
		}
		return null;
	}
	
	public static Image getImage(FlsDevice dev)
	{
		// A null device falls back to the F360 image, and F663 also shares the F360 image.
		if(dev == null)
			return F360_Image;
		switch(dev.getModel())
		{
			case F330:
				return F330_Image;
			case F360:
				return F360_Image;
			case MBOOT:
				return MBoot_Image;
			case F663:
				return F360_Image;
			case M900:
				break;
			case M920:
				break;
			case unknown:
				break;
		}
		return null;		
	}
	
	public static String getName(FlsDevice dev)
	{
		// A null device falls back to the F360 name. M900 and M920 have names even though they
		// have no tree or image; unknown yields null.
		if(dev == null)
			return Messages.getString("Device.F360");
		switch(dev.getModel())
		{
			case F330:
				return Messages.getString("Device.F330");
			case F360:
				return Messages.getString("Device.F360");
			case MBOOT:
				return Messages.getString("Device.MBoot");
			case F663:
				return Messages.getString("Device.F663");
			case M900:
				return Messages.getString("Device.M900");
			case M920:
				return Messages.getString("Device.M920");
			case unknown:
				return null;
		}
		return null;		
	}
	
	public static void updateNodes(FlsDevice dev)
	{
		// MBOOT is handled here but not in saveTextConfig, which exports only F330, F360 and F663.
		switch(dev.getModel())
		{
			case F330:
				F330Factory.updateNodes(dev);
				break;
			case F360:
				F360Factory.updateNodes(dev);
				break;
			case MBOOT:
				MBootFactory.updateNodes(dev);
				break;
			case F663:
				F663Factory.updateNodes(dev);
				break;
			case M900:
			case M920:
			case unknown:
		}
	}	
	
	public static void saveTextConfig(FlsDevice dev, File file)
	{
		switch(dev.getModel())
		{
			case F330:
				F330Factory.saveTextConfig(dev, file);
				break;
			case F360:
				F360Factory.saveTextConfig(dev, file);
				break;
			case F663:
				F663Factory.saveTextConfig(dev, file);
				break;
			case M900:
			case M920:
			case unknown:
			case MBOOT:
		}		
	}
}
