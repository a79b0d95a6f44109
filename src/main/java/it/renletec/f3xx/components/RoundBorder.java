/*
 * Paints a rounded outline of one color and thickness and reports insets equal to the thickness
 * plus a horizontal or vertical padding on each side. The three-argument constructor derives both
 * paddings from the radius.
 */
package it.renletec.f3xx.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Antialiased rounded-rectangle outline. Holds no per-component state, so one instance can be
 * shared.
 */
public class RoundBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;
	private final Color color;
	private final int thickness;
	private final int radius;
	private final int hInset;
	private final int vInset;

	public RoundBorder(Color color, int thickness, int radius, int hInset, int vInset) {
		this.color = color;
		this.thickness = thickness;
		this.radius = radius;
		this.hInset = hInset;
		this.vInset = vInset;
	}

	/**
	 * Content border: keeps the content clear of the corners.
	 */
	public RoundBorder(Color color, int thickness, int radius) {
		// Integer division: radius 10 gives 5 px padding on each side, radius 7 gives 3.
		this(color, thickness, radius, radius / 2, radius / 2);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Drawing on a copy keeps the antialiasing, color and stroke settings out of the caller's
		// Graphics; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(thickness));
		// The stroke is centered on the path, so the rectangle is pulled in by half the thickness.
		// With thickness 3 and x = 0, o = 1.5 rounds to 2 and the width shrinks by 3, keeping the
		// stroke inside the bounds.
		float o = thickness / 2f;
		g2.drawRoundRect(Math.round(x + o), Math.round(y + o), Math.round(width - thickness), Math.round(height - thickness), radius, radius);
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(thickness + vInset, thickness + hInset, thickness + vInset, thickness + hInset);
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
}
