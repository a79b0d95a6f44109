/*
 * A tree node carrying a content panel, an owning device, a help resource and an enabled flag used
 * by the session tree. Its label is either a literal string or bound to a Messages resource key;
 * only when bound does it register for locale changes and reload its label from the key. setName
 * drops the binding and sets a literal label.
 */
package it.renletec.f3xx;

import it.renletec.fls.FlsDevice;
import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleChangedEvent;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class TreeNode extends DefaultMutableTreeNode implements LocaleChangeListener {
	private static final long serialVersionUID = 6346089793315276515L;
	protected JPanel _panel;
	/**
	 * Non-null only while the label is bound to a resource key.
	 */
	protected String _resource;
	protected String _helpResource;
	protected String _text;
	protected FlsDevice _dev;
	protected boolean _enabled = true;

	/**
	 * Literal label: no resource binding and no locale registration.
	 */
	public TreeNode(FlsDevice dev, JPanel panel, String name, String helpResource) {
		super(name);
		_resource = null;
		_panel = panel;
		_dev = dev;
		_helpResource = helpResource;
	}

	public TreeNode(String resource, FlsDevice dev, JPanel panel, String helpResource) {
		super(Messages.getString(resource));
		_resource = resource;
		_panel = panel;
		_dev = dev;
		_helpResource = helpResource;
		Messages.registerLocaleChanged(this);
	}

	public JPanel getPanel() {
		return _panel;
	}

	public String getResource() {
		return _resource;
	}

	/**
	 * With null the label becomes empty and the node stops following locale changes; setName
	 * relies on this before setting its literal label.
	 */
	public void setResource(String resource) {
		_resource = resource;
		if (resource != null) {
			setUserObject(Messages.getString(_resource));
			Messages.registerLocaleChanged(this);
		} else {
			setUserObject("");
			Messages.unregisterLocaleChanged(this);
		}
	}

	public String getName() {
		return (String) getUserObject();
	}

	public void setName(String name) {
		setResource(null);
		setUserObject(name);
	}

	public FlsDevice getDevice() {
		return _dev;
	}

	@Override
	public void localeChanged(LocaleChangedEvent e) {
		setUserObject(Messages.getString(_resource));
	}

	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Also enables or disables the node's panel; SessionPanel reads isEnabled to refuse selection
	 * and to draw the node disabled.
	 */
	public void setEnabled(boolean en) {
		_enabled = en;
		this.getPanel().setEnabled(en);
	}

	public String getHelpResource() {
		return _helpResource;
	}
}
