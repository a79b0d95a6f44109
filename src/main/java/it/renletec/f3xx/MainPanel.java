/*
 * Start page with an image, a language selector and a localized HTML help text, laid out on a
 * GridBagLayout inside the panel that DataPanel passes to init. The combo box lists
 * Messages.Locales, each drawn with its icon by LocaleCellRenderer, and starts on the current
 * locale. Choosing a different entry calls Messages.SetLocale; updateLocale reloads the help text
 * from the "MainPanel.HelpText" resource. The device hooks updateValues, applyConfig and
 * implUpdateControls are empty, so this page shows no device data.
 */
package it.renletec.f3xx;

import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.FlsDevice;
import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleElement;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class MainPanel extends DataPanel implements LocaleChangeListener {

	private static final long serialVersionUID = -4503447884674545354L;
	private JComboBox<LocaleElement> localeComboBox;
	private JTextPane textPane;
	/**
	 * Create the panel.
	 */
	public MainPanel() {
		super(8);
	}

	/* (non-Javadoc)
	 * @see it.renletec.f3xx.panels.DataPanel#init(javax.swing.JPanel)
	 */
	@Override
	protected void init(JPanel panel) {
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 is 148 px for the image and column 1 is 180 px for the selector; only column 1
		// takes extra width. Rows 0 and 3 carry weight 1.0 and split spare height, which keeps
		// rows 1 and 2 centred vertically.
		gridBagLayout.columnWidths = new int[]{148, 180, 0};
		gridBagLayout.rowHeights = new int[]{0, 80, 63, 30, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		panel.setLayout(gridBagLayout);
		
		localeComboBox = new JComboBox<>();
		localeComboBox.setModel(new DefaultComboBoxModel<>(Messages.Locales));
		localeComboBox.setRenderer(new LocaleCellRenderer());
		// The selection is set before the listener is attached, so building the panel never
		// triggers SetLocale.
		localeComboBox.setSelectedItem(Messages.GetLocaleElement());
		
		localeComboBox.addActionListener (new ActionListener () {
			@Override
			public void actionPerformed(ActionEvent ae) {
				LocaleElement le = (LocaleElement) localeComboBox
						.getSelectedItem();

				// Reselecting the current locale leaves Messages untouched, so no locale change is
				// fired.
				if (!le.getLocale().equals(Messages.GetLocale())) {
					Messages.SetLocale(le.getLocale());
				}
			}
		});
		
		JPanel panel_1 = new JPanel();
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.insets = new Insets(0, 0, 5, 5);
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 1;
		panel.add(panel_1, gbc_panel_1);
		panel_1.setLayout(new FlowLayout(FlowLayout.CENTER, 30, 0));
		
		label = new JLabel("");
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setIcon(new ImageIcon(MainPanel.class.getResource("/images/sensors.png")));
		panel_1.add(label);
		
		GridBagConstraints gbc_localeComboBox = new GridBagConstraints();
		gbc_localeComboBox.insets = new Insets(0, 0, 5, 0);
		gbc_localeComboBox.gridx = 1;
		gbc_localeComboBox.gridy = 1;
		panel.add(localeComboBox, gbc_localeComboBox);
		
		textPane = new JTextPane();
		// The HTML content type makes the resource string render as markup, and the panel
		// background makes the pane blend in like a label.
		textPane.setContentType("text/html");
		textPane.setBackground(UIManager.getColor("Panel.background"));
		textPane.setEditable(false);
		GridBagConstraints gbc_textPane = new GridBagConstraints();
		gbc_textPane.anchor = GridBagConstraints.NORTH;
		gbc_textPane.fill = GridBagConstraints.HORIZONTAL;
		gbc_textPane.insets = new Insets(0, 0, 5, 0);
		// The text spans both columns, below the image and the selector.
		gbc_textPane.gridwidth = 2;
		gbc_textPane.gridx = 0;
		gbc_textPane.gridy = 2;
		panel.add(textPane, gbc_textPane);

	}

	/* (non-Javadoc)
	 * @see it.renletec.f3xx.panels.DataPanel#updateValues(it.renletec.fls.FlsDevice)
	 */
	@Override
	protected void updateValues(FlsDevice dev) {
		
	}

	/* (non-Javadoc)
	 * @see it.renletec.f3xx.panels.DataPanel#applyConfig()
	 */
	@Override
	protected void applyConfig() {
		
	}

	/* (non-Javadoc)
	 * @see it.renletec.f3xx.panels.DataPanel#implUpdateControls()
	 */
	@Override
	protected void implUpdateControls() {
		
	}
	
	private JLabel label;

	/**
	 * Replaces the whole help text with the string for the current locale.
	 */
	@Override
	public void updateLocale()
	{
		textPane.setText(Messages.getString("MainPanel.HelpText"));
	}
	
	/**
	 * Keeps the default text for each entry and adds the LocaleElement's icon; every value is cast
	 * to LocaleElement.
	 */
	private class LocaleCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 3611748330605363584L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			JLabel renderer = (JLabel) super.getListCellRendererComponent(list,
					value, index, isSelected, cellHasFocus);

			LocaleElement le = (LocaleElement) value;
			renderer.setIcon(le.getIcon());
			return renderer;
		}

	}

}
