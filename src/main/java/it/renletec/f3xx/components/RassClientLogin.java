/*
 * Dialog that collects customer contact details and, on OK, passes them as a RassCustomer to
 * setCustomer on the shared FlsDriver's RASS object, recording whether that succeeded. Red labels
 * mark the five fields that must be non-blank; phone, mobile and comment may stay empty. The
 * window's close control does nothing, so only OK or Cancel hide the dialog, and callers read isOk
 * afterwards. If the RASS object reports no client support, nothing is stored, the dialog stays
 * open and the flag is left as it was.
 */
package it.renletec.f3xx.components;

import it.renletec.f3xx.MainWindow;
import it.renletec.f3xx.Messages;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.RassCustomer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class RassClientLogin extends JDialog {

	private static final long serialVersionUID = -3678456210359527746L;
	private final JPanel contentPanel = new JPanel();
	private JTextField companyField;
	private JTextField countryField;
	private JTextField firstNameField;
	private JTextField lastNameField;
	private JTextField emailField;
	private JTextField phoneField;
	private JTextField mobileField;
	private JTextArea commentField;
	/**
	 * Outcome flag: it stays false until OK passes validation, and Cancel or a failed check set it
	 * back to false.
	 */
	private boolean _ok = false;

	/**
	 * Create the dialog.
	 */
	public RassClientLogin() {
		init();
	}

	/**
	 * @wbp.parser.constructor
	 */
	public RassClientLogin(Frame owner) {
		super(owner);
		init();
	}

	/**
	 * Builds the whole form, and each constructor calls it once. Every label comes from Messages
	 * at build time; this class does not refresh the labels afterwards.
	 */
	protected void init() {
		setTitle(Messages.getString("RassClientDialog.Title"));
		// Closing from the window frame is ignored, so only the buttons (or Enter, through the
		// default button) can hide the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 450, 420);
		getContentPane().setLayout(new BorderLayout(0, 0));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[] { 217, 217, 0 };
		// Seven single-line rows are 36 pixels tall, and the comment row is twice that height at
		// 72 pixels.
		gbl_contentPanel.rowHeights = new int[] { 36, 36, 36, 36, 36, 36, 36, 72, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		contentPanel.setLayout(gbl_contentPanel);
		JLabel companyLabel = new JLabel(Messages.getString("RassClientDialog.CompanyText"));
		// Red text marks a required field; these are the same five fields that validateFields
		// checks.
		companyLabel.setForeground(new Color(255, 0, 0));
		GridBagConstraints gbc_companyLabel = new GridBagConstraints();
		gbc_companyLabel.fill = GridBagConstraints.BOTH;
		// Labels get a 5-pixel gap below and to their right, while fields get one only below,
		// which keeps rows and columns apart.
		gbc_companyLabel.insets = new Insets(0, 0, 5, 5);
		gbc_companyLabel.gridx = 0;
		gbc_companyLabel.gridy = 0;
		contentPanel.add(companyLabel, gbc_companyLabel);
		companyField = new JTextField();
		companyField.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_companyField = new GridBagConstraints();
		gbc_companyField.fill = GridBagConstraints.HORIZONTAL;
		gbc_companyField.insets = new Insets(0, 0, 5, 0);
		gbc_companyField.gridx = 1;
		gbc_companyField.gridy = 0;
		contentPanel.add(companyField, gbc_companyField);
		companyField.setColumns(10);
		JLabel countryLabel = new JLabel(Messages.getString("RassClientDialog.CountryText"));
		countryLabel.setForeground(Color.RED);
		GridBagConstraints gbc_countryLabel = new GridBagConstraints();
		gbc_countryLabel.fill = GridBagConstraints.BOTH;
		gbc_countryLabel.insets = new Insets(0, 0, 5, 5);
		gbc_countryLabel.gridx = 0;
		gbc_countryLabel.gridy = 1;
		contentPanel.add(countryLabel, gbc_countryLabel);
		countryField = new JTextField();
		countryField.setHorizontalAlignment(SwingConstants.LEFT);
		countryField.setColumns(10);
		GridBagConstraints gbc_countryField = new GridBagConstraints();
		gbc_countryField.fill = GridBagConstraints.HORIZONTAL;
		gbc_countryField.insets = new Insets(0, 0, 5, 0);
		gbc_countryField.gridx = 1;
		gbc_countryField.gridy = 1;
		contentPanel.add(countryField, gbc_countryField);
		JLabel firstNameLabel = new JLabel(Messages.getString("RassDialog.FirstNameText"));
		firstNameLabel.setForeground(Color.RED);
		GridBagConstraints gbc_firstNameLabel = new GridBagConstraints();
		gbc_firstNameLabel.fill = GridBagConstraints.BOTH;
		gbc_firstNameLabel.insets = new Insets(0, 0, 5, 5);
		gbc_firstNameLabel.gridx = 0;
		gbc_firstNameLabel.gridy = 2;
		contentPanel.add(firstNameLabel, gbc_firstNameLabel);
		firstNameField = new JTextField();
		firstNameField.setHorizontalAlignment(SwingConstants.LEFT);
		firstNameField.setColumns(10);
		GridBagConstraints gbc_firstNameField = new GridBagConstraints();
		gbc_firstNameField.fill = GridBagConstraints.HORIZONTAL;
		gbc_firstNameField.insets = new Insets(0, 0, 5, 0);
		gbc_firstNameField.gridx = 1;
		gbc_firstNameField.gridy = 2;
		contentPanel.add(firstNameField, gbc_firstNameField);
		JLabel lastNameLabel = new JLabel(Messages.getString("RassDialog.LastNameText"));
		lastNameLabel.setForeground(Color.RED);
		GridBagConstraints gbc_lastNameLabel = new GridBagConstraints();
		gbc_lastNameLabel.fill = GridBagConstraints.BOTH;
		gbc_lastNameLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lastNameLabel.gridx = 0;
		gbc_lastNameLabel.gridy = 3;
		contentPanel.add(lastNameLabel, gbc_lastNameLabel);
		lastNameField = new JTextField();
		lastNameField.setHorizontalAlignment(SwingConstants.LEFT);
		lastNameField.setColumns(10);
		GridBagConstraints gbc_lastNameField = new GridBagConstraints();
		gbc_lastNameField.fill = GridBagConstraints.HORIZONTAL;
		gbc_lastNameField.insets = new Insets(0, 0, 5, 0);
		gbc_lastNameField.gridx = 1;
		gbc_lastNameField.gridy = 3;
		contentPanel.add(lastNameField, gbc_lastNameField);
		JLabel emailLabel = new JLabel(Messages.getString("RassClientDialog.EmailText"));
		emailLabel.setForeground(Color.RED);
		GridBagConstraints gbc_emailLabel = new GridBagConstraints();
		gbc_emailLabel.fill = GridBagConstraints.BOTH;
		gbc_emailLabel.insets = new Insets(0, 0, 5, 5);
		gbc_emailLabel.gridx = 0;
		gbc_emailLabel.gridy = 4;
		contentPanel.add(emailLabel, gbc_emailLabel);
		emailField = new JTextField();
		emailField.setHorizontalAlignment(SwingConstants.LEFT);
		emailField.setColumns(10);
		GridBagConstraints gbc_emailField = new GridBagConstraints();
		gbc_emailField.fill = GridBagConstraints.HORIZONTAL;
		gbc_emailField.insets = new Insets(0, 0, 5, 0);
		gbc_emailField.gridx = 1;
		gbc_emailField.gridy = 4;
		contentPanel.add(emailField, gbc_emailField);
		// The phone label keeps the default color, because phone is not validated; the same holds
		// for mobile.
		JLabel phoneLabel = new JLabel(Messages.getString("RassClientDialog.PhoneText"));
		GridBagConstraints gbc_phoneLabel = new GridBagConstraints();
		gbc_phoneLabel.fill = GridBagConstraints.BOTH;
		gbc_phoneLabel.insets = new Insets(0, 0, 5, 5);
		gbc_phoneLabel.gridx = 0;
		gbc_phoneLabel.gridy = 5;
		contentPanel.add(phoneLabel, gbc_phoneLabel);
		phoneField = new JTextField();
		phoneField.setHorizontalAlignment(SwingConstants.LEFT);
		phoneField.setColumns(10);
		GridBagConstraints gbc_phoneField = new GridBagConstraints();
		gbc_phoneField.fill = GridBagConstraints.HORIZONTAL;
		gbc_phoneField.insets = new Insets(0, 0, 5, 0);
		gbc_phoneField.gridx = 1;
		gbc_phoneField.gridy = 5;
		contentPanel.add(phoneField, gbc_phoneField);
		JLabel mobileLabel = new JLabel(Messages.getString("RassClientDialog.MobileText"));
		GridBagConstraints gbc_mobileLabel = new GridBagConstraints();
		gbc_mobileLabel.fill = GridBagConstraints.BOTH;
		gbc_mobileLabel.insets = new Insets(0, 0, 5, 5);
		gbc_mobileLabel.gridx = 0;
		gbc_mobileLabel.gridy = 6;
		contentPanel.add(mobileLabel, gbc_mobileLabel);
		mobileField = new JTextField();
		mobileField.setHorizontalAlignment(SwingConstants.LEFT);
		mobileField.setColumns(10);
		GridBagConstraints gbc_mobileField = new GridBagConstraints();
		gbc_mobileField.fill = GridBagConstraints.HORIZONTAL;
		gbc_mobileField.insets = new Insets(0, 0, 5, 0);
		gbc_mobileField.gridx = 1;
		gbc_mobileField.gridy = 6;
		contentPanel.add(mobileField, gbc_mobileField);
		JLabel commentLabel = new JLabel(Messages.getString("RassClientDialog.CommentText"));
		// Top alignment keeps this label level with the first line of the multi-line comment area.
		commentLabel.setVerticalAlignment(SwingConstants.TOP);
		GridBagConstraints gbc_commentLabel = new GridBagConstraints();
		gbc_commentLabel.fill = GridBagConstraints.BOTH;
		// The last row needs no bottom gap, since nothing follows it.
		gbc_commentLabel.insets = new Insets(0, 0, 0, 5);
		gbc_commentLabel.gridx = 0;
		gbc_commentLabel.gridy = 7;
		contentPanel.add(commentLabel, gbc_commentLabel);
		commentField = new JTextArea();
		commentField.setTabSize(4);
		commentField.setText("");
		commentField.setLineWrap(true);
		GridBagConstraints gbc_commentField = new GridBagConstraints();
		// The area fills its cell both ways, so it uses all of the taller row.
		gbc_commentField.fill = GridBagConstraints.BOTH;
		gbc_commentField.gridx = 1;
		gbc_commentField.gridy = 7;
		contentPanel.add(commentField, gbc_commentField);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Messages.getString("RassDialog.Ok"));
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// OK does not hide the dialog directly; connect decides whether it closes.
						connect();
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter in a field triggers OK, so it runs the same validation.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Messages.getString("RassDialog.Cancel"));
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Cancel records failure before hiding, which replaces any success from an
						// earlier OK.
						_ok = false;
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}

	/**
	 * On valid input, this copies every field into a new RassCustomer, including optional fields
	 * left empty. It then adds the value of MainWindow.getVersion, stores the customer on the RASS
	 * object and closes with success.
	 */
	protected void connect() {
		FlsDriver comm = FlsDriver.getInstance();
		if (comm.getRass().clientSupported()) {
			if (validateFields()) {
				RassCustomer customer = new RassCustomer();
				customer.setCompany(companyField.getText());
				customer.setCountry(countryField.getText());
				customer.setFirstName(firstNameField.getText());
				customer.setLastName(lastNameField.getText());
				customer.setEmail(emailField.getText());
				customer.setPhone(phoneField.getText());
				customer.setMobile(mobileField.getText());
				customer.setComment(commentField.getText());
				customer.setUIVersion(MainWindow.getVersion());
				comm.getRass().setCustomer(customer);
				// The flag is set before hiding, so isOk already returns true once the dialog is
				// no longer visible.
				_ok = true;
				setVisible(false);
			} else {
				// When data is missing, an error message appears and the dialog stays open for
				// correction.
				JOptionPane.showMessageDialog(this, Messages.getString("RassDialog.MissingFields"),
						Messages.getString("RassDialog.RASSError"), JOptionPane.ERROR_MESSAGE);
				_ok = false;
			}
		}
	}

	private boolean validateFields() {
		// Text is trimmed before the length check, so a company of "  " gives length 0 and the
		// whole check fails.
		return (companyField.getText().trim().length() > 0 && countryField.getText().trim().length() > 0
				&& firstNameField.getText().trim().length() > 0 && emailField.getText().trim().length() > 0
				&& lastNameField.getText().trim().length() > 0);
	}

	/**
	 * Read this after the dialog hides: it is true only if the last OK stored a customer.
	 */
	public boolean isOk() {
		return _ok;
	}

}
