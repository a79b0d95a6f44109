/*
 * Abstract Swing panel that shows one FLS device's identity (model name, image, serial, hardware
 * and software version) above a content area supplied by a subclass and a row of optional action
 * buttons. The OPTION_* bit flags decide which buttons appear and whether the device block is
 * shown. updateControls re-applies those flags and enables update and reset only while the device
 * config is dirty. Subclasses build and refresh their part through init, updateLocale,
 * updateValues, applyConfig and implUpdateControls, which this class calls after its own work. The
 * panel registers for locale and device-config change events at construction and handles them by
 * re-running baseUpdateLocale or baseUpdateValues through ControlUtilities.safeInvokeAndWait;
 * dispose undoes both registrations.
 */
package it.renletec.f3xx.panels;

import it.renletec.connector.DeviceConfigListener;
import it.renletec.f3xx.F3xxDeviceConfig;
import it.renletec.f3xx.FlsDevFactory;
import it.renletec.f3xx.MainWindow;
import it.renletec.f3xx.Messages;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.Help;
import it.renletec.f3xx.components.TitlePanel;
import it.renletec.f3xx.operator.OperatorGUI;
import it.renletec.fls.FirmwarePackage;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDeviceConfig;
import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleChangedEvent;
import it.renletec.log.Logger;
import it.renletec.mboot.MBoot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Implements both listener interfaces itself; baseInit registers this instance with Messages and,
 * when a device exists, with the device config.
 */
public abstract class DataPanel extends JPanel implements LocaleChangeListener, DeviceConfigListener<FlsDevice> {
	private static final long serialVersionUID = 1L;


	/**
	 * Preferred and maximum size given to the subclass content area in baseInit.
	 */
	public static final Dimension dataPanelSize = new Dimension(380,400);
	/**
	 * Bit flags combined with | into the options field, each bit showing one part of the panel;
	 * e.g. DEFAULT_OPTIONS is 1|2|4|8 = 15, showing the device block and the update, reset and
	 * help buttons.
	 */
	public static final int OPTION_DEV = 1<<0;
	public static final int OPTION_UPDATE_BTN = 1<<1;
	public static final int OPTION_RESET_BTN = 1<<2;
	public static final int OPTION_HELP_BTN = 1<<3;
	public static final int OPTION_REFRESH_BTN = 1<<4;
	public static final int OPTION_DWL_BTN = 1<<5;
	public static final int OPTION_DWLDEF_BTN = 1<<6;
	public static final int OPTION_SAVE_CFG_BTN = 1<<7;
	public static final int OPTION_LOAD_CFG_BTN = 1<<8;
	public static final int OPTION_FW_UPGRADE = 1<<9;

	/**
	 * All ten flags set, i.e. 1023.
	 */
	public static final int ALL_OPTIONS = OPTION_DEV | OPTION_UPDATE_BTN | OPTION_RESET_BTN | OPTION_HELP_BTN | OPTION_REFRESH_BTN | OPTION_DWL_BTN | OPTION_DWLDEF_BTN | OPTION_SAVE_CFG_BTN | OPTION_LOAD_CFG_BTN | OPTION_FW_UPGRADE;
	public static final int DEFAULT_OPTIONS = OPTION_DEV | OPTION_UPDATE_BTN | OPTION_RESET_BTN | OPTION_HELP_BTN;
	/**
	 * Device block only; with this value, options & ANY_BUTTON_MASK is 0, so updateControls hides
	 * the whole button row.
	 */
	public static final int NO_BTN_OPTIONS = OPTION_DEV;
	
	/**
	 * Every flag except OPTION_DEV (1023 & ~1 = 1022); a nonzero options & this mask means at
	 * least one button is requested, so the button row is shown.
	 */
	private static final int ANY_BUTTON_MASK = ALL_OPTIONS &~ OPTION_DEV;

	private JLabel snLabelText;
	private JLabel snLabel;
	private JLabel nameLabel;
	private JLabel hwVerLabelText;
	private JLabel hwVerLabel;
	private JLabel swVerLabelText;
	private JLabel swVerLabel;

	/**
	 * Device given at construction; may be null, in which case the action methods return early and
	 * update/reset stay disabled.
	 */
	private FlsDevice dev;
	private JPanel panel;
	private TitlePanel titlePanel;
	private JLabel modelText;
	private JLabel imageLabel;
	private JButton resetButton;
	private JButton updateButton;
	private JButton refreshButton;
	private JPanel btnPanel;
	private JButton helpButton;
	private JButton dwlButton;
	private JButton dwlDefButton;
	private JButton saveCfgButton;
	private JButton loadCfgButton;
	private JButton fwUpgradeButton;
	/**
	 * Directory chooser used by saveCfg; the code names the .fls and .txt files, and the user
	 * picks only the folder.
	 */
	final JFileChooser fc = new JFileChooser();
	/**
	 * Chooser for loading .fls config files.
	 */
	final JFileChooser fcLoad = new JFileChooser();
	/**
	 * Chooser for .mfw firmware packages.
	 */
	final JFileChooser fwLoad = new JFileChooser();

	/**
	 * Set of OPTION_* flags, read afresh by every updateControls call, so a change through
	 * setOptions takes effect on the next call.
	 */
	private int options = 0;
	private JPanel devPanel;
	private boolean readOnly;
	public DataPanel() {
		this(null, DEFAULT_OPTIONS);
	}

	public DataPanel(int options) {
		this(null, options);
	}

	public DataPanel(FlsDevice dev) {
		this(dev, DEFAULT_OPTIONS);
	}

	/**
	 * All constructors end here; options must be stored before baseInit because baseInit reads it
	 * for the initial button visibility.
	 */
	public DataPanel(FlsDevice dev, int options) {
		this.options = options;
		baseInit(dev);
	}

	/**
	 * Builds the layout, wires the buttons, then calls the subclass hooks init, updateControls
	 * (which reaches implUpdateControls) and, through baseUpdateLocale, updateLocale. These run
	 * inside the constructor, before any subclass field initializers, so implementations must not
	 * depend on subclass fields being set. The value labels are left empty here; baseUpdateValues
	 * fills them on a config change or a reset click.
	 */
	private void baseInit(FlsDevice dev) {
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		FileNameExtensionFilter cfgFilter = new FileNameExtensionFilter("FLS Config files","fls");
		fcLoad.setFileFilter(cfgFilter);
		
		FileNameExtensionFilter fwFilter = new FileNameExtensionFilter("FLS Firmware Package","mfw");
		fwLoad.setFileFilter(fwFilter);
		// Re-applies visibility and enabled state whenever the panel is added to a displayed
		// hierarchy, so update/reset enabling follows the config's dirty state at the time the
		// panel is shown.
		addAncestorListener(new AncestorListener(){
	        @Override
	        public void ancestorAdded(AncestorEvent event) {
	        	updateControls();
	        }
	        @Override
	        public void ancestorMoved(AncestorEvent event) {
	        }
	        @Override
	        public void ancestorRemoved(AncestorEvent event) {
	        }
	});

		this.dev = dev;
		// Minimum width matches the 380 of dataPanelSize; height is left free.
		setMinimumSize(new Dimension(380, 0));
		setLayout(new BorderLayout(0, 2));

		JPanel extTitlePanel = new JPanel();
		add(extTitlePanel, BorderLayout.NORTH);
		extTitlePanel.setLayout(new BorderLayout());

		titlePanel = new TitlePanel();
		extTitlePanel.add(titlePanel, BorderLayout.NORTH);

		panel = new JPanel();
        UIDefaults uiDefaults = UIManager.getDefaults();
        // Border comes from a custom UIManager key; if the key is unset, get returns null and the
        // panel gets no border.
        panel.setBorder((Border) uiDefaults.get("F3xx.content_border"));
		add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 16));

		devPanel = new JPanel();
		panel.add(devPanel, BorderLayout.NORTH);
		devPanel.setLayout(new BorderLayout(8, 0));

		// Device picture in the centre; baseUpdateValues may replace the icon for MBoot devices.
		JPanel imagePanel = new JPanel();
        imagePanel.setBorder((Border) uiDefaults.get("F3xx.content_border"));
		devPanel.add(imagePanel, BorderLayout.CENTER);

		imageLabel = new JLabel();
		imagePanel.add(imageLabel);
		imageLabel.setIcon(new ImageIcon(FlsDevFactory.getImage(dev)));
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);


		JPanel dataPanel = new JPanel();
        dataPanel.setBorder((Border) uiDefaults.get("F3xx.content_border"));
		devPanel.add(dataPanel, BorderLayout.EAST);
		// Two columns (120 and 130 px) by four 22 px rows: column 0 holds captions and column 1
		// values, and only column 1 has weight, so extra width goes to the values. Rows are model,
		// serial, hardware version and software version.
		GridBagLayout gbl_dataPanel = new GridBagLayout();
		gbl_dataPanel.columnWidths = new int[] {120, 130, };
		gbl_dataPanel.rowHeights = new int[] {22, 22, 22, 22,};
		gbl_dataPanel.columnWeights = new double[] {0.0, 1.0,};
		gbl_dataPanel.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0,};
		dataPanel.setLayout(gbl_dataPanel);


		// Initial name comes from FlsDevFactory; for MBoot devices, baseUpdateValues later
		// replaces it with the localized model name.
		nameLabel = new JLabel(FlsDevFactory.getName(dev));
		GridBagConstraints gbc_nameLabel = new GridBagConstraints();
		gbc_nameLabel.anchor = GridBagConstraints.WEST;
		gbc_nameLabel.insets = new Insets(0, 0, 5, 0);
		gbc_nameLabel.gridx = 1;
		gbc_nameLabel.gridy = 0;
		dataPanel.add(nameLabel, gbc_nameLabel);
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);

		snLabel = new JLabel();
		GridBagConstraints gbc_snLabel = new GridBagConstraints();
		gbc_snLabel.anchor = GridBagConstraints.WEST;
		gbc_snLabel.insets = new Insets(0, 0, 5, 0);
		gbc_snLabel.gridx = 1;
		gbc_snLabel.gridy = 1;
		dataPanel.add(snLabel, gbc_snLabel);

		modelText = new JLabel();
		GridBagConstraints gbc_modelText = new GridBagConstraints();
		gbc_modelText.anchor = GridBagConstraints.WEST;
		gbc_modelText.insets = new Insets(0, 0, 5, 5);
		gbc_modelText.gridx = 0;
		gbc_modelText.gridy = 0;
		dataPanel.add(modelText, gbc_modelText);

		snLabelText = new JLabel();
		GridBagConstraints gbc_snLabelText = new GridBagConstraints();
		gbc_snLabelText.anchor = GridBagConstraints.WEST;
		gbc_snLabelText.insets = new Insets(0, 0, 5, 5);
		gbc_snLabelText.gridx = 0;
		gbc_snLabelText.gridy = 1;
		dataPanel.add(snLabelText, gbc_snLabelText);

		hwVerLabelText = new JLabel();
		GridBagConstraints gbc_hwVerLabelText = new GridBagConstraints();
		gbc_hwVerLabelText.anchor = GridBagConstraints.WEST;
		gbc_hwVerLabelText.insets = new Insets(0, 0, 5, 5);
		gbc_hwVerLabelText.gridx = 0;
		gbc_hwVerLabelText.gridy = 2;
		dataPanel.add(hwVerLabelText, gbc_hwVerLabelText);

		hwVerLabel = new JLabel();
		GridBagConstraints gbc_hwVerLabel = new GridBagConstraints();
		gbc_hwVerLabel.anchor = GridBagConstraints.WEST;
		gbc_hwVerLabel.insets = new Insets(0, 0, 5, 0);
		gbc_hwVerLabel.gridx = 1;
		gbc_hwVerLabel.gridy = 2;
		dataPanel.add(hwVerLabel, gbc_hwVerLabel);

		swVerLabelText = new JLabel();
		GridBagConstraints gbc_swVerLabelText = new GridBagConstraints();
		gbc_swVerLabelText.anchor = GridBagConstraints.WEST;
		gbc_swVerLabelText.insets = new Insets(0, 0, 5, 5);
		gbc_swVerLabelText.gridx = 0;
		gbc_swVerLabelText.gridy = 3;
		dataPanel.add(swVerLabelText, gbc_swVerLabelText);

		swVerLabel = new JLabel();
		GridBagConstraints gbc_swVerLabel = new GridBagConstraints();
		gbc_swVerLabel.anchor = GridBagConstraints.WEST;
		gbc_swVerLabel.insets = new Insets(0, 0, 5, 0);
		gbc_swVerLabel.gridx = 1;
		gbc_swVerLabel.gridy = 3;
		dataPanel.add(swVerLabel, gbc_swVerLabel);

		// Area handed to the subclass in init.
		JPanel contentPane = new JPanel();
		panel.add(contentPane, BorderLayout.CENTER);
		contentPane.setPreferredSize(dataPanelSize);
		contentPane.setMaximumSize(dataPanelSize);

		btnPanel = new JPanel();
		FlowLayout fl_btnPanel = (FlowLayout) btnPanel.getLayout();
		fl_btnPanel.setHgap(15);
		panel.add(btnPanel, BorderLayout.SOUTH);

		// This text is replaced by the DataPanel.Update string when baseUpdateLocale runs at the
		// end of baseInit.
		updateButton = new JButton(Messages.getString("SettingsPanel.Update"));

		btnPanel.add(updateButton);
		// Initial visibility; updateControls re-applies the same rule later.
		updateButton.setVisible((options & OPTION_UPDATE_BTN) != 0);
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				baseApplyConfig();
			}
		});

		resetButton = new JButton();

		btnPanel.add(resetButton);
		resetButton.setVisible((options & OPTION_RESET_BTN) != 0);
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Re-reads the labels from the device captured at construction and feeds it to the
				// subclass's updateValues again.
				baseUpdateValues(dev);
			}
		});

		refreshButton = new JButton();

		btnPanel.add(refreshButton);
		refreshButton.setVisible((options & OPTION_REFRESH_BTN) != 0);
		// Asks the device config to update itself; this panel's labels change only through
		// baseUpdateValues, not directly here.
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((FlsDeviceConfig<?, ?>) dev.getConfig()).update();
			}
		});

		dwlButton = new JButton();
		btnPanel.add(dwlButton);
		dwlButton.setVisible((options & OPTION_DWL_BTN) != 0);
		dwlButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				saveConfig();
			}
		});

		dwlDefButton = new JButton();
		btnPanel.add(dwlDefButton);
		dwlDefButton.setVisible((options & OPTION_DWLDEF_BTN) != 0);
		dwlDefButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				resetConfig();
			}
		});

		saveCfgButton = new JButton();
		btnPanel.add(saveCfgButton);
		saveCfgButton.setVisible((options & OPTION_SAVE_CFG_BTN) != 0);
		saveCfgButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				saveCfg();
			}
		});

		loadCfgButton = new JButton();
		btnPanel.add(loadCfgButton);
		loadCfgButton.setVisible((options & OPTION_LOAD_CFG_BTN) != 0);
		loadCfgButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				loadCfg();
			}
		});
		
		fwUpgradeButton = new JButton();
		btnPanel.add(fwUpgradeButton);
		fwUpgradeButton.setVisible((options & OPTION_FW_UPGRADE) != 0);
		fwUpgradeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				fwUpgrade();
			}
		});

		helpButton = new JButton();
		btnPanel.add(helpButton);
		helpButton.setVisible((options & OPTION_HELP_BTN) != 0);
		helpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Help.requestHelp(this);
			}
		});


		// Subclass content is built before updateControls, so implUpdateControls can see it, and
		// before baseUpdateLocale, so updateLocale finds the subclass's components.
		init(contentPane);
		updateControls();

		baseUpdateLocale();
		// Pairs with dispose; the config listener is registered only when a device exists.
		Messages.registerLocaleChanged(this);
		if(dev != null) {
			((FlsDeviceConfig<?,?>) dev.getConfig()).registerConfigChanged(this);
		}
	}

	public FlsDevice getDevice() {
		return dev;
	}
	/**
	 * Sets every fixed caption and button text from Messages, picks the read-only or normal title
	 * from the readOnly flag, then lets the subclass relabel its own components.
	 */
	private void baseUpdateLocale() {
		modelText.setText(Messages.getString("SettingsPanel.Model"));
		snLabelText.setText(Messages.getString("SettingsPanel.SerialNumber"));
		hwVerLabelText.setText(Messages.getString("SettingsPanel.HWVer"));
		swVerLabelText.setText(Messages.getString("SettingsPanel.SwVer"));

		updateButton.setText(Messages.getString("DataPanel.Update"));
		resetButton.setText(Messages.getString("DataPanel.Reset"));
		refreshButton.setText(Messages.getString("DataPanel.Refresh"));
		dwlButton.setText(Messages.getString("DataPanel.Download"));
		dwlDefButton.setText(Messages.getString("DataPanel.DownloadDefault"));
		saveCfgButton.setText(Messages.getString("DataPanel.SaveCfg"));
		loadCfgButton.setText(Messages.getString("DataPanel.LoadCfg"));
		fwUpgradeButton.setText(Messages.getString("DataPanel.FWUpgrade"));
		if(isReadOnly()) {
			titlePanel.setText(Messages.getString("DataPanel.Title_RO"));
		} else {
			titlePanel.setText(Messages.getString("DataPanel.Title"));
		}
		helpButton.setText(Messages.getString("DataPanel.Help"));
		updateLocale();
	}
	/**
	 * Fills the identity labels from the device, then always calls updateValues, even with a null
	 * device, so subclasses must accept null.
	 */
	private void baseUpdateValues(FlsDevice dev) {
		if(dev != null) {
			String serial = dev.getSerial();
			// only the last 12 characters of the serial are shown
			if(serial.length() > 12) {
				// E.g. a 16-character serial gives substring(4), keeping characters 4 to 15.
				serial = serial.substring(serial.length() - 12);
			}

			snLabel.setText(serial);
			// The serial caption is hidden when the device reports an empty serial.
			snLabelText.setVisible(serial.length() > 0);

			hwVerLabel.setText(dev.getHWVer());
			swVerLabel.setText(dev.getSWVer());
			// MBoot devices report a model type; its enum name selects both the Device.<name>
			// message key and the /images/<name>.jpg resource.
			if(dev instanceof MBoot) {
				flssvc.Messages.reportDeviceT.modelT model = ((MBoot)dev).getDeviceType();
				if (model != null) {
					nameLabel.setText(Messages.getString("Device." + model.name()));
					// If the image fails to load, the error is logged and the previous icon is
					// kept.
					try {
						Image img = Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/images/" + model.name() + ".jpg"));
						imageLabel.setIcon(new ImageIcon(img));
					} catch (Exception ex) {
						Logger.getInstance().error(ex);
					}
				}
			}
		}
		updateValues(dev);

	}

	@Override
	public void localeChanged(LocaleChangedEvent evt) {
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					baseUpdateLocale();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error( e);
		}
	}

	@Override
	public void configurationChanged(Object sender, FlsDevice d) {
		final FlsDevice dev = d;
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					baseUpdateValues(dev);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error( e);
		}
	}

	/**
	 * Undoes both registrations made in baseInit; call it when the panel is discarded, since
	 * nothing in this class does.
	 */
	public void dispose() {
		Messages.unregisterLocaleChanged(this);
		if(dev != null) {
			((FlsDeviceConfig<?,?>) dev.getConfig()).unregisterConfigChanged(this);
		}
	}

	/**
	 * True only when a device exists and its config reports that it has been received.
	 */
	protected boolean configReceived() {
		return dev != null && ((FlsDeviceConfig<?,?>)dev.getConfig()).configReceived();
	}
	/**
	 * Handler for the update button: checkData (true unless a subclass overrides it) gates
	 * applyConfig, and updateControls then recomputes update/reset enabling.
	 */
	protected void baseApplyConfig() {
		if(checkData()) {
			applyConfig();
			updateControls();
		}
	}

	/**
	 * Recomputes visibility from options on each call. Update and reset are enabled only when the
	 * device is manageable and its config is dirty; otherwise both are disabled.
	 * implUpdateControls runs last, so a subclass may override these states.
	 */
	protected void updateControls() {
		devPanel.setVisible((options & OPTION_DEV) != 0);
		btnPanel.setVisible((options & ANY_BUTTON_MASK) != 0);
		updateButton.setVisible((options & OPTION_UPDATE_BTN) != 0);
		helpButton.setVisible((options & OPTION_HELP_BTN) != 0);
		resetButton.setVisible((options & OPTION_RESET_BTN) != 0);
		refreshButton.setVisible((options & OPTION_REFRESH_BTN) != 0);
		dwlButton.setVisible((options & OPTION_DWL_BTN) != 0);
		dwlDefButton.setVisible((options & OPTION_DWLDEF_BTN) != 0);
		saveCfgButton.setVisible((options & OPTION_SAVE_CFG_BTN) != 0);
		loadCfgButton.setVisible((options & OPTION_LOAD_CFG_BTN) != 0);
		fwUpgradeButton.setVisible((options & OPTION_FW_UPGRADE) != 0);

		FlsDevice dev = getDevice();
		if(dev != null && dev.isManageable()) {
			FlsDeviceConfig<?,?> cfg = (FlsDeviceConfig<?,?>)dev.getConfig();

			setUpdateBtnEnabled(cfg.isConfigDirty());
			setResetBtnEnabled(cfg.isConfigDirty());
		} else {
			setUpdateBtnEnabled(false);
			setResetBtnEnabled(false);
		}
		implUpdateControls();
	}

	/**
	 * Stores the new flags and re-runs updateControls through safeInvokeAndWait; errors from that
	 * call are logged.
	 */
	public void setOptions(int o) {
		options = o;
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					updateControls();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}

	public int getOptions() {
		return options;
	}
	
	/**
	 * Stores the flag and refreshes controls; updateControls does not read readOnly, and the title
	 * picks up the flag only when baseUpdateLocale next runs.
	 */
	public void setReadOnly(boolean ro) {
		readOnly = ro;
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					updateControls();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}
	public boolean isReadOnly() {
		return readOnly;
	}

	protected void setUpdateBtnEnabled(boolean en) {
		updateButton.setEnabled(en);
	}
	protected boolean isUpdateBtnEnabled() {
		return updateButton.isEnabled();
	}

	protected void setHelpBtnEnabled(boolean en) {
		helpButton.setEnabled(en);
	}
	protected boolean isHelpBtnEnabled() {
		return helpButton.isEnabled();
	}

	protected void setResetBtnEnabled(boolean en) {
		resetButton.setEnabled(en);
	}
	protected boolean isResetBtnEnabled() {
		return resetButton.isEnabled();
	}

	/**
	 * Validation hook for baseApplyConfig; returning false skips applyConfig.
	 */
	public boolean checkData() {
		return true;
	}

	/**
	 * Hooks called by this class: init builds content in baseInit, updateLocale runs after the
	 * base captions, updateValues after the identity labels, applyConfig on an update that passes
	 * checkData, and implUpdateControls at the end of updateControls.
	 */
	protected abstract void init(JPanel contentPane);
	protected abstract void updateLocale();
	protected abstract void updateValues(FlsDevice dev);
	protected abstract void applyConfig();
	protected abstract void implUpdateControls();

	/**
	 * Asks for confirmation, then writes the config to the device with downloadToDevice(true). On
	 * success it reports and calls cfg.update(); on failure it shows an error. Assumes the device
	 * config is an F3xxDeviceConfig.
	 */
	protected void saveConfig() {
		FlsDevice dev = getDevice();
		if(dev == null) return;
		int response = JOptionPane.showConfirmDialog(this, Messages.getString("DataPanel.ConfirmStore"), Messages.getString("Dialog.Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if(response != JOptionPane.YES_OPTION) return;

		F3xxDeviceConfig cfg = (F3xxDeviceConfig) dev.getConfig();
		if (cfg.downloadToDevice(true)) {
			JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.DownloadDataOK"), Messages.getString("DataPanel.DownloadData"), JOptionPane.INFORMATION_MESSAGE);
			cfg.update();
		} else {
			JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.DownloadDataError"), Messages.getString("DataPanel.DownloadData"), JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Confirms, then calls resetFactoryDefaults and reports the outcome; unlike saveConfig, it
	 * does not call update afterwards.
	 */
	protected void resetConfig() {
		FlsDevice dev = getDevice();
		if(dev == null) return;

		F3xxDeviceConfig cfg = (F3xxDeviceConfig) dev.getConfig();
		int response = JOptionPane.showConfirmDialog(this, Messages.getString("DataPanel.ConfirmFactoryReset"), Messages.getString("Dialog.Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if(response != JOptionPane.YES_OPTION) return;

		if (cfg.resetFactoryDefaults()) {
			JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.ResetOK"), Messages.getString("DataPanel.DownloadData"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.ResetError"), Messages.getString("DataPanel.DownloadData"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes two files into a directory the user chooses: the config as <name>.fls through
	 * saveFlsConfig, and a text form as <name>.txt through FlsDevFactory.saveTextConfig.
	 */
	private void saveCfg() {
		FlsDevice dev = getDevice();
		if(dev == null) return;
		// The base name is the localized model name, " - ", and the serial with every run of
		// non-word characters turned into one underscore; e.g. serial 12:34-56 gives 12_34_56.
		String fname = Messages.getString("Device."+dev.getModelName()) + " - "+ dev.getSerial().replaceAll("\\W+", "_");

		int returnVal;
		// Clears the filter and shows the dialog while holding fc's lock, the chooser being a
		// shared field.
		synchronized (fc) {
			fc.setFileFilter(null);
			returnVal = fc.showSaveDialog(this);
		}
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File file = new File(fc.getSelectedFile() + File.separator + fname + ".fls");
			File textFile = new File(fc.getSelectedFile() + File.separator + fname + ".txt");
			// One overwrite prompt covers both files and names only the .fls file; answering No
			// writes neither.
			if(file.exists() || textFile.exists()) {
				int response = JOptionPane.showConfirmDialog(this, String.format(Messages.getString("DataPanel.ConfirmOverwrite"), file.getName()), Messages.getString("Dialog.Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if(response != JOptionPane.YES_OPTION) return;
			}

			F3xxDeviceConfig cfg = (F3xxDeviceConfig) dev.getConfig();
			cfg.saveFlsConfig(file);
			FlsDevFactory.saveTextConfig(dev, textFile);
		}
	}

	/**
	 * Merges a chosen .fls file into the device config and reports success or the specific
	 * failure. Missing-file and I/O errors are logged and shown; a file for another device is only
	 * shown.
	 */
	private void loadCfg() {
		FlsDevice dev = getDevice();
		if(dev == null) return;
		int returnVal = fcLoad.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fcLoad.getSelectedFile();
			try {
				F3xxDeviceConfig cfg = (F3xxDeviceConfig) dev.getConfig();
				// A false return from mergeFlsConfig is reported with the download error text.
				if (cfg.mergeFlsConfig(file))
					JOptionPane.showMessageDialog(this, String.format(Messages.getString("DataPanel.ConfigLoaded"), file.getName()));
				else
					JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.DownloadDataError"), Messages.getString("Dialog.Warning"), JOptionPane.ERROR_MESSAGE);
			} catch (FileNotFoundException e) {
				Logger.getInstance().error( e);
				JOptionPane.showMessageDialog(this, String.format(Messages.getString("DataPanel.FileNotFoundError"), file.getName()), Messages.getString("Dialog.Warning"), JOptionPane.ERROR_MESSAGE);
			} catch (IOException e) {
				Logger.getInstance().error( e);
				JOptionPane.showMessageDialog(this, String.format(Messages.getString("DataPanel.IOError"), file.getName()), Messages.getString("Dialog.Warning"), JOptionPane.ERROR_MESSAGE);
			} catch (FlsDeviceConfig.BadDeviceException e) {
				JOptionPane.showMessageDialog(this, String.format(Messages.getString("DataPanel.BadDeviceError"), file.getName()), Messages.getString("Dialog.Warning"), JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	
	
	/**
	 * Reads the chosen .mfw file as a FirmwarePackage and checks, in order, package validity,
	 * compatibility with the device (passing whether operator mode is on) and user confirmation.
	 * Only after all three does a FirmwareUpgradeDialog download it to the device.
	 */
	protected void fwUpgrade() {
		FlsDevice dev = getDevice();
		if(dev == null) return;
		int returnVal = fwLoad.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File file =  fwLoad.getSelectedFile();
			FirmwarePackage fp = new FirmwarePackage(file);
			if(fp.isValid()) {
				if(dev.isFirmwareCompatible(fp, OperatorGUI.hasOperatorMode())) {
					int response = JOptionPane.showConfirmDialog(this, Messages.getString("DataPanel.UpgradeFirmwareConfirm"), Messages.getString("Dialog.Warning"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
					if(response != JOptionPane.YES_OPTION) return;
					FirmwareUpgradeDialog ud = new FirmwareUpgradeDialog(fp);
					boolean res = ud.downloadFirmware(dev);
					// The dialog is disposed before the result is reported, whether or not the
					// download succeeded.
					ud.dispose();
					if(!res) {
						JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.UpgradeFirmwareFail"), Messages.getString("Dialog.Error"), JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.UpgradeFirmwareSuccess"), Messages.getString("Dialog.Information"), JOptionPane.INFORMATION_MESSAGE);
					}
				} else {
					// Reached when the package is valid but the device rejects it as incompatible.
					JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.UpgradeFirmwareErrNC"), Messages.getString("Dialog.Error"), JOptionPane.ERROR_MESSAGE);
				}
			} else {
				// Reached when the package file itself is not valid.
				JOptionPane.showMessageDialog(this, Messages.getString("DataPanel.UpgradeFirmwareErrBK"), Messages.getString("Dialog.Error"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
