package it.renletec.f3xx.components;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Swing helpers shared by the panels.
 */
public final class ControlUtilities {

	private ControlUtilities() {
	}

	/**
	 * Runs r on the event thread and waits for it. On the event thread itself r runs directly; a
	 * failure is wrapped in an InvocationTargetException on both paths.
	 */
	public static void safeInvokeAndWait(Runnable r) throws InvocationTargetException, InterruptedException {
		// On the event thread SwingUtilities.invokeAndWait throws an Error, so r runs here
		// directly. Any Throwable is wrapped so callers handle failures the same way on both
		// paths.
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				r.run();
			} catch (Throwable t) {
				throw new InvocationTargetException(t);
			}
		} else {
			SwingUtilities.invokeAndWait(r);
		}
	}

	/**
	 * Gives every component of the group the largest preferred width and/or height of the group.
	 * A null group is ignored, and sizes that already match are left alone so that the resize
	 * events this causes settle.
	 */
	public static void alignSizes(Component[] group, boolean width, boolean height) {
		if (group == null)
			return;
		int w = 0, h = 0;
		for (Component c : group) {
			if (c == null)
				continue;
			// The natural size is measured with the preferred size cleared and then put back.
			// Without this, a size set by an earlier alignment would keep the group's maximum from
			// ever shrinking.
			Dimension old = c.getPreferredSize();
			c.setPreferredSize(null);
			Dimension d = c.getPreferredSize();
			c.setPreferredSize(old);
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		for (Component c : group) {
			if (c == null)
				continue;
			Dimension d = c.getPreferredSize();
			Dimension n = new Dimension(width ? w : d.width, height ? h : d.height);
			if (!n.equals(d)) {
				c.setPreferredSize(n);
				if (c instanceof JComponent)
					((JComponent) c).revalidate();
			}
		}
	}

	/**
	 * Keeps the group aligned whenever one of its components is resized, and aligns it now.
	 */
	public static void registerAutoAlignEvent(Component[] group) {
		// Unlike alignSizes, this loop needs a non-null group with no null entries. Each component
		// gets its own adapter holding the whole group.
		for (Component c : group)
			c.addComponentListener(new ResizeComponentAdapter(group));
		alignSizes(group, true, false);
	}
}
