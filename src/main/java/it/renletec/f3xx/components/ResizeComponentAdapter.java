package it.renletec.f3xx.components;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps a group of components the same size by realigning them every time the observed component
 * is resized.
 */
public class ResizeComponentAdapter extends ComponentAdapter {
	/**
	 * The array is held, not copied, so later edits by the caller affect the group.
	 */
	Component[] sizeGroup;
	
	public ResizeComponentAdapter(Component[] group) {
		sizeGroup = group;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		ControlUtilities.alignSizes(sizeGroup, true, false);
	}

}
