/*
 * Shows the entry panel for an F360 device: a connection prompt, a box of four labelled dip
 * switches, help text, a check button and a message explaining why the device cannot be used. The
 * layout is built once in init, texts are set in updateLocale, and implUpdateControls decides
 * which parts are visible from the device's firmware and manageability. Each control refresh also
 * calls F360Factory.updateNodes, so the enabled state of the device's tree children follows the
 * same checks. The check button asks the device configuration to update, and the panel itself
 * writes nothing back to the device.
 */
package it.renletec.f360;

import it.renletec.f3xx.Messages;
import it.renletec.f3xx.components.DipSwitch;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDeviceConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.LineBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class F360MainPanel extends DataPanel
{
	
	private static final long serialVersionUID = 1L;
	private JLabel connectLabel;
	private JPanel ds;
	private JLabel ds1Label;
	private JLabel ds2Label;
	private JLabel ds3Label;
	private JLabel ds4Label;
	private DipSwitch ds1;
	private DipSwitch ds2;
	private DipSwitch ds3;
	private DipSwitch ds4;
	private JLabel offLabel;
	private JLabel onLabel;
	private JTextPane textPane;
	private JButton checkButton;
	/**
	 * Shared by the on and off headers and the four switch labels.
	 */
	private static final Font dsFont = new Font("Tahoma", Font.PLAIN, 13);
	private JTextPane noGoTextPane;
	
	
	/**
	 * Builds a panel with no device; the button handler and the control refresh check for null
	 * before using it.
	 */
	public F360MainPanel()
	{
		this(null);
	}

	public F360MainPanel(FlsDevice dev)
	{
		super(dev, 9);
	}

	@Override
	protected void init(JPanel panel)
	{
		// Column 0 and the last row carry the weights, so extra width goes to the switch column
		// and extra height collects below the content, keeping it at the top.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {193, 192};
		gridBagLayout.rowHeights = new int[] {25, 25, 0, 38, 0};
		gridBagLayout.columnWeights = new double[]{1.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0};
		panel.setLayout(gridBagLayout);
		
		connectLabel = new JLabel();
		connectLabel.setBackground(Color.WHITE);
		connectLabel.setFont(new Font("Tahoma", Font.BOLD, 24));
		GridBagConstraints gbc_connectLabel = new GridBagConstraints();
		gbc_connectLabel.gridwidth = 2;
		gbc_connectLabel.insets = new Insets(0, 0, 5, 0);
		gbc_connectLabel.gridx = 0;
		gbc_connectLabel.gridy = 0;
		panel.add(connectLabel, gbc_connectLabel);
		
		ds = new JPanel();
		// Preferred, minimum and maximum sizes are all set so GridBagLayout keeps the switch box
		// at 75 by 110 instead of shrinking or stretching it.
		Dimension size = new Dimension(75, 110);
		ds.setPreferredSize(size);
		ds.setMinimumSize(size);
		ds.setMaximumSize(size);
		ds.setBorder(new LineBorder(new Color(0, 0, 0), 2));
		GridBagConstraints gbc_ds = new GridBagConstraints();
		gbc_ds.gridheight = 2;
		gbc_ds.insets = new Insets(0, 0, 5, 5);
		gbc_ds.gridx = 0;
		gbc_ds.gridy = 1;
		panel.add(ds, gbc_ds);
		// Inside the box, row 0 holds the off and on headers over columns 1 and 2, and rows 1 to 4
		// each hold a label in column 0 and a switch spanning both header columns. The trailing
		// zero-size column and row, with a tiny weight, take any spare space.
		GridBagLayout gbl_ds = new GridBagLayout();
		gbl_ds.columnWidths = new int[]{20, 16, 16, 0};
		gbl_ds.rowHeights = new int[]{14, 12, 12, 12, 12, 0};
		gbl_ds.columnWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_ds.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		ds.setLayout(gbl_ds);
		
		offLabel = new JLabel();
		offLabel.setFont(dsFont);
		GridBagConstraints gbc_offLabel = new GridBagConstraints();
		gbc_offLabel.anchor = GridBagConstraints.WEST;
		gbc_offLabel.fill = GridBagConstraints.VERTICAL;
		gbc_offLabel.insets = new Insets(0, 0, 5, 5);
		gbc_offLabel.gridx = 1;
		gbc_offLabel.gridy = 0;
		ds.add(offLabel, gbc_offLabel);
		
		onLabel = new JLabel();
		onLabel.setFont(dsFont);
		GridBagConstraints gbc_onLabel = new GridBagConstraints();
		gbc_onLabel.anchor = GridBagConstraints.WEST;
		gbc_onLabel.fill = GridBagConstraints.VERTICAL;
		gbc_onLabel.insets = new Insets(0, 0, 5, 0);
		gbc_onLabel.gridx = 2;
		gbc_onLabel.gridy = 0;
		ds.add(onLabel, gbc_onLabel);
		
		ds1Label = new JLabel();
		ds1Label.setFont(dsFont);
		GridBagConstraints gbc_ds1Label = new GridBagConstraints();
		gbc_ds1Label.fill = GridBagConstraints.VERTICAL;
		gbc_ds1Label.insets = new Insets(0, 0, 5, 5);
		gbc_ds1Label.gridx = 0;
		gbc_ds1Label.gridy = 1;
		ds.add(ds1Label, gbc_ds1Label);
		
		ds1 = new DipSwitch(true);
		GridBagConstraints gbc_ds1 = new GridBagConstraints();
		gbc_ds1.fill = GridBagConstraints.BOTH;
		gbc_ds1.insets = new Insets(0, 0, 5, 0);
		gbc_ds1.gridwidth = 2;
		gbc_ds1.gridx = 1;
		gbc_ds1.gridy = 1;
		ds.add(ds1, gbc_ds1);
		
		ds2Label = new JLabel();
		ds2Label.setFont(dsFont);
		GridBagConstraints gbc_ds2Label = new GridBagConstraints();
		gbc_ds2Label.fill = GridBagConstraints.VERTICAL;
		gbc_ds2Label.insets = new Insets(0, 0, 5, 5);
		gbc_ds2Label.gridx = 0;
		gbc_ds2Label.gridy = 2;
		ds.add(ds2Label, gbc_ds2Label);
		
		ds2 = new DipSwitch(true);
		GridBagConstraints gbc_ds2 = new GridBagConstraints();
		gbc_ds2.fill = GridBagConstraints.BOTH;
		gbc_ds2.insets = new Insets(0, 0, 5, 0);
		gbc_ds2.gridwidth = 2;
		gbc_ds2.gridx = 1;
		gbc_ds2.gridy = 2;
		ds.add(ds2, gbc_ds2);
		
		ds3Label = new JLabel();
		ds3Label.setFont(dsFont);
		GridBagConstraints gbc_ds3Label = new GridBagConstraints();
		gbc_ds3Label.fill = GridBagConstraints.VERTICAL;
		gbc_ds3Label.insets = new Insets(0, 0, 5, 5);
		gbc_ds3Label.gridx = 0;
		gbc_ds3Label.gridy = 3;
		ds.add(ds3Label, gbc_ds3Label);
		
		ds3 = new DipSwitch(true);
		GridBagConstraints gbc_ds3 = new GridBagConstraints();
		gbc_ds3.fill = GridBagConstraints.BOTH;
		gbc_ds3.insets = new Insets(0, 0, 5, 0);
		gbc_ds3.gridwidth = 2;
		gbc_ds3.gridx = 1;
		gbc_ds3.gridy = 3;
		ds.add(ds3, gbc_ds3);
		
		ds4Label = new JLabel();
		ds4Label.setFont(dsFont);
		GridBagConstraints gbc_ds4Label = new GridBagConstraints();
		gbc_ds4Label.fill = GridBagConstraints.VERTICAL;
		gbc_ds4Label.insets = new Insets(0, 0, 0, 5);
		gbc_ds4Label.gridx = 0;
		gbc_ds4Label.gridy = 4;
		ds.add(ds4Label, gbc_ds4Label);
		
		ds4 = new DipSwitch(true);
		GridBagConstraints gbc_ds4 = new GridBagConstraints();
		gbc_ds4.fill = GridBagConstraints.BOTH;
		gbc_ds4.gridwidth = 2;
		gbc_ds4.gridx = 1;
		gbc_ds4.gridy = 4;
		ds.add(ds4, gbc_ds4);
		
		// The help text is HTML, read-only and given the menu colour so it blends with the panel
		// background.
		textPane = new JTextPane();
		textPane.setContentType("text/html");
		textPane.setEditable(false);
		textPane.setBackground(SystemColor.menu);
		GridBagConstraints gbc_textPane = new GridBagConstraints();
		gbc_textPane.insets = new Insets(0, 0, 5, 0);
		gbc_textPane.fill = GridBagConstraints.HORIZONTAL;
		gbc_textPane.gridx = 1;
		gbc_textPane.gridy = 1;
		panel.add(textPane, gbc_textPane);
		
		checkButton = new JButton();
		checkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// The null check covers a panel built with the no-argument constructor.
				F360 dev = (F360) getDevice();
				if (dev != null)
					((FlsDeviceConfig) dev.getConfig()).update();
			}
		});
		GridBagConstraints gbc_checkButton = new GridBagConstraints();
		gbc_checkButton.insets = new Insets(0, 0, 5, 0);
		gbc_checkButton.gridx = 1;
		gbc_checkButton.gridy = 2;
		panel.add(checkButton, gbc_checkButton);
		
		// Spans both columns under the switches; its text is chosen in updateLocale and its
		// visibility in implUpdateControls.
		noGoTextPane = new JTextPane();
		noGoTextPane.setContentType("text/html");
		noGoTextPane.setEditable(false);
		noGoTextPane.setBackground(SystemColor.menu);
		GridBagConstraints gbc_noGoTextPane = new GridBagConstraints();
		gbc_noGoTextPane.fill = GridBagConstraints.HORIZONTAL;
		gbc_noGoTextPane.gridwidth = 2;
		gbc_noGoTextPane.insets = new Insets(0, 0, 5, 5);
		gbc_noGoTextPane.gridx = 0;
		gbc_noGoTextPane.gridy = 3;
		panel.add(noGoTextPane, gbc_noGoTextPane);

		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
	}

	@Override
	protected void updateLocale()
	{
		F360 dev = (F360) getDevice();
		connectLabel.setText(Messages.getString("MainDevPanel.Connect"));
		textPane.setText(Messages.getString("MainDevPanel.HelpText"));
		// setText replaces the document, so the centre alignment has to be reapplied across the
		// whole document length after every text change.
		StyledDocument doc = textPane.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		doc.setParagraphAttributes(0, doc.getLength(), center, false);
		offLabel.setText(Messages.getString("MainDevPanel.Off"));
		onLabel.setText(Messages.getString("MainDevPanel.On"));
		ds1Label.setText(Messages.getString("MainDevPanel.DS1"));
		ds2Label.setText(Messages.getString("MainDevPanel.DS2"));
		ds3Label.setText(Messages.getString("MainDevPanel.DS3"));
		ds4Label.setText(Messages.getString("MainDevPanel.DS4"));
		checkButton.setText(Messages.getString("MainDevPanel.Check"));
		// The old-firmware message takes priority; any other unusable state shows the
		// wrong-configuration message.
		if (dev != null && dev.isOldFW())
			noGoTextPane.setText(Messages.getString("MainDevPanel.OldFirmware"));
		else
			noGoTextPane.setText(Messages.getString("MainDevPanel.WrongConfig"));
	}

	@Override
	protected void updateValues(FlsDevice device)
	{
		// Delegates to the inherited control refresh rather than reading values here.
		updateControls();
	}

	/**
	 * Nothing is written back to the device from this panel.
	 */
	@Override
	protected void applyConfig()
	{
	}

	@Override
	protected void implUpdateControls()
	{
		F360 dev = (F360) getDevice();
		if (dev == null)
			return;
		// With old firmware the connection prompt, switch box, help text and check button are
		// hidden, leaving only the no-go message.
		boolean vis = !dev.isOldFW();
		textPane.setVisible(vis);
		connectLabel.setVisible(vis);
		ds.setVisible(vis);
		checkButton.setVisible(vis);
		// The no-go message depends on manageability, not on firmware age alone.
		noGoTextPane.setVisible(!dev.isManageable());
		// Texts are refreshed here because the no-go message depends on the firmware state, which
		// may have changed since the last refresh.
		updateLocale();
		// Keeps the tree children's enabled state in step with the same device checks.
		F360Factory.updateNodes(dev);
		repaint();
	}

}
