/*
 * Draws a two-cell switch indicator with the off cell on the left and the on cell on the right.
 * The cell painted in the foreground color marks the current position, and the other cell takes
 * the background color. getValue reports whatever setValue last received.
 */
package it.renletec.f3xx.components;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.SystemColor;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class DipSwitch extends JPanel {

	private static final long serialVersionUID = 7262353888568210930L;
	/**
	 * One border instance is shared by every switch.
	 */
	public static final Border border = new LineBorder(Color.BLACK);
	private JPanel offPanel;
	private JPanel onPanel;
	private boolean _on;

	public DipSwitch() {
		this(false);
	}

	public DipSwitch(boolean on) {
		setBackground(SystemColor.control);
		setForeground(UIManager.getColor("windowText"));
		setBorder(border);
		setLayout(new GridLayout(0, 2, 0, 0));

		offPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) offPanel.getLayout();
		flowLayout.setVgap(0);
		flowLayout.setHgap(0);

		onPanel = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) onPanel.getLayout();
		flowLayout_1.setVgap(0);
		flowLayout_1.setHgap(0);

		setValue(on);

		add(offPanel);
		add(onPanel);
	}

	public void setValue(boolean on) {
		_on = on;
		if (on) {
			// Colors are read at this moment, so a later setForeground or setBackground only shows
			// after the next setValue.
			onPanel.setBackground(getForeground());
			offPanel.setBackground(getBackground());
		} else {
			offPanel.setBackground(getForeground());
			onPanel.setBackground(getBackground());
		}
		offPanel.repaint();
		onPanel.repaint();
	}

	public boolean getValue() {
		return _on;
	}

}
