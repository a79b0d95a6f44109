package it.renletec.f3xx;

import it.renletec.fls.FlsDevice;

import javax.swing.JPanel;

/**
 * Generic tree device node 
 */
public class DevTreeNode extends TreeNode {
        
	private static final long serialVersionUID = 3063076393862493628L;

	/**
     * The Constructor.
     *
     * @param name - the node name
     * @param dev - the associated device
     * @param panel - the associated data panel
     * @param helpResource - the help resource name 
     */
    public DevTreeNode(String name, FlsDevice dev, JPanel panel , String helpResource) 
    {
    	// The superclass takes the arguments in a different order: device, panel, name, help
    	// resource.
    	super(dev, panel, name, helpResource);
    }		
}
