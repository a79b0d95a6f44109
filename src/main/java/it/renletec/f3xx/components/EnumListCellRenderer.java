/*
 * List renderer that shows each enum constant as text looked up under a key built from a fixed
 * prefix and the constant's name; any other value is rendered as the default renderer would render
 * it.
 */
package it.renletec.f3xx.components;

import it.renletec.f3xx.Messages;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class EnumListCellRenderer<T extends Enum<?>> extends DefaultListCellRenderer {

	private static final long serialVersionUID = -8941270077366226432L;
	private String prefix;

	public EnumListCellRenderer(String resPrefix) {
		// With resPrefix "Mode" and the constant ON, the key becomes "Mode.ON".
		prefix = resPrefix + ".";
	}

	private String getString(Enum<?> pt) {
		if (pt == null) {
			return "";
		}
		return Messages.getString(prefix + (pt).name());
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if (value instanceof Enum) {
			return super.getListCellRendererComponent(list, getString((Enum<?>) value), index, isSelected, cellHasFocus);
		} else
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
