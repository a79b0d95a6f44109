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

/**
 * Modal-style form collecting customer details for RASS; the caller reads isOk after hiding to
 * learn whether a customer was stored.
 */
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

	protected void init() {
		setTitle(Messages.getString("RassClientDialog.Title"));
		// Closing by the window frame does nothing, so the dialog ends only through OK or Cancel
		// and _ok always reflects the chosen button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 450, 420);
		getContentPane().setLayout(new BorderLayout(0, 0));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// Two 217-pixel columns: labels left, fields right; the final 0 entry is the usual
		// trailing filler.
		gbl_contentPanel.columnWidths = new int[] { 217, 217, 0 };
		// Seven 36-pixel rows for single-line fields and one 72-pixel row for the comment area.
		gbl_contentPanel.rowHeights = new int[] { 36, 36, 36, 36, 36, 36, 36, 72, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		contentPanel.setLayout(gbl_contentPanel);
		JLabel lblNewLabel = new JLabel(Messages.getString("RassClientDialog.CompanyText"));
		// Red labels mark the mandatory fields checked by validateFields; phone, mobile and
		// comment stay uncoloured and optional.
		lblNewLabel.setForeground(new Color(255, 0, 0));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.fill = GridBagConstraints.BOTH;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		contentPanel.add(lblNewLabel, gbc_lblNewLabel);
		companyField = new JTextField();
		companyField.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_companyField = new GridBagConstraints();
		gbc_companyField.fill = GridBagConstraints.HORIZONTAL;
		gbc_companyField.insets = new Insets(0, 0, 5, 0);
		gbc_companyField.gridx = 1;
		gbc_companyField.gridy = 0;
		contentPanel.add(companyField, gbc_companyField);
		companyField.setColumns(10);
		JLabel label = new JLabel(Messages.getString("RassClientDialog.CountryText"));
		label.setForeground(Color.RED);
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.fill = GridBagConstraints.BOTH;
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.gridx = 0;
		gbc_label.gridy = 1;
		contentPanel.add(label, gbc_label);
		countryField = new JTextField();
		countryField.setHorizontalAlignment(SwingConstants.LEFT);
		countryField.setColumns(10);
		GridBagConstraints gbc_countryField = new GridBagConstraints();
		gbc_countryField.fill = GridBagConstraints.HORIZONTAL;
		gbc_countryField.insets = new Insets(0, 0, 5, 0);
		gbc_countryField.gridx = 1;
		gbc_countryField.gridy = 1;
		contentPanel.add(countryField, gbc_countryField);
		JLabel label1 = new JLabel(Messages.getString("RassDialog.FirstNameText"));
		label1.setForeground(Color.RED);
		GridBagConstraints gbc_label1 = new GridBagConstraints();
		gbc_label1.fill = GridBagConstraints.BOTH;
		gbc_label1.insets = new Insets(0, 0, 5, 5);
		gbc_label1.gridx = 0;
		gbc_label1.gridy = 2;
		contentPanel.add(label1, gbc_label1);
		firstNameField = new JTextField();
		firstNameField.setHorizontalAlignment(SwingConstants.LEFT);
		firstNameField.setColumns(10);
		GridBagConstraints gbc_firstNameField = new GridBagConstraints();
		gbc_firstNameField.fill = GridBagConstraints.HORIZONTAL;
		gbc_firstNameField.insets = new Insets(0, 0, 5, 0);
		gbc_firstNameField.gridx = 1;
		gbc_firstNameField.gridy = 2;
		contentPanel.add(firstNameField, gbc_firstNameField);
		JLabel label2 = new JLabel(Messages.getString("RassDialog.LastNameText"));
		label2.setForeground(Color.RED);
		GridBagConstraints gbc_label2 = new GridBagConstraints();
		gbc_label2.fill = GridBagConstraints.BOTH;
		gbc_label2.insets = new Insets(0, 0, 5, 5);
		gbc_label2.gridx = 0;
		gbc_label2.gridy = 3;
		contentPanel.add(label2, gbc_label2);
		lastNameField = new JTextField();
		lastNameField.setHorizontalAlignment(SwingConstants.LEFT);
		lastNameField.setColumns(10);
		GridBagConstraints gbc_lastNameField = new GridBagConstraints();
		gbc_lastNameField.fill = GridBagConstraints.HORIZONTAL;
		gbc_lastNameField.insets = new Insets(0, 0, 5, 0);
		gbc_lastNameField.gridx = 1;
		gbc_lastNameField.gridy = 3;
		contentPanel.add(lastNameField, gbc_lastNameField);
		JLabel label3 = new JLabel(Messages.getString("RassClientDialog.EmailText"));
		label3.setForeground(Color.RED);
		GridBagConstraints gbc_label3 = new GridBagConstraints();
		gbc_label3.fill = GridBagConstraints.BOTH;
		gbc_label3.insets = new Insets(0, 0, 5, 5);
		gbc_label3.gridx = 0;
		gbc_label3.gridy = 4;
		contentPanel.add(label3, gbc_label3);
		emailField = new JTextField();
		emailField.setHorizontalAlignment(SwingConstants.LEFT);
		emailField.setColumns(10);
		GridBagConstraints gbc_emailField = new GridBagConstraints();
		gbc_emailField.fill = GridBagConstraints.HORIZONTAL;
		gbc_emailField.insets = new Insets(0, 0, 5, 0);
		gbc_emailField.gridx = 1;
		gbc_emailField.gridy = 4;
		contentPanel.add(emailField, gbc_emailField);
		JLabel label4 = new JLabel(Messages.getString("RassClientDialog.PhoneText"));
		GridBagConstraints gbc_label4 = new GridBagConstraints();
		gbc_label4.fill = GridBagConstraints.BOTH;
		gbc_label4.insets = new Insets(0, 0, 5, 5);
		gbc_label4.gridx = 0;
		gbc_label4.gridy = 5;
		contentPanel.add(label4, gbc_label4);
		phoneField = new JTextField();
		phoneField.setHorizontalAlignment(SwingConstants.LEFT);
		phoneField.setColumns(10);
		GridBagConstraints gbc_phoneField = new GridBagConstraints();
		gbc_phoneField.fill = GridBagConstraints.HORIZONTAL;
		gbc_phoneField.insets = new Insets(0, 0, 5, 0);
		gbc_phoneField.gridx = 1;
		gbc_phoneField.gridy = 5;
		contentPanel.add(phoneField, gbc_phoneField);
		JLabel label5 = new JLabel(Messages.getString("RassClientDialog.MobileText"));
		GridBagConstraints gbc_label5 = new GridBagConstraints();
		gbc_label5.fill = GridBagConstraints.BOTH;
		gbc_label5.insets = new Insets(0, 0, 5, 5);
		gbc_label5.gridx = 0;
		gbc_label5.gridy = 6;
		contentPanel.add(label5, gbc_label5);
		mobileField = new JTextField();
		mobileField.setHorizontalAlignment(SwingConstants.LEFT);
		mobileField.setColumns(10);
		GridBagConstraints gbc_mobileField = new GridBagConstraints();
		gbc_mobileField.fill = GridBagConstraints.HORIZONTAL;
		gbc_mobileField.insets = new Insets(0, 0, 5, 0);
		gbc_mobileField.gridx = 1;
		gbc_mobileField.gridy = 6;
		contentPanel.add(mobileField, gbc_mobileField);
		JLabel label6 = new JLabel(Messages.getString("RassClientDialog.CommentText"));
		label6.setVerticalAlignment(SwingConstants.TOP);
		GridBagConstraints gbc_label6 = new GridBagConstraints();
		gbc_label6.fill = GridBagConstraints.BOTH;
		// Last row has no bottom inset because nothing follows it.
		gbc_label6.insets = new Insets(0, 0, 0, 5);
		gbc_label6.gridx = 0;
		gbc_label6.gridy = 7;
		contentPanel.add(label6, gbc_label6);
		commentField = new JTextArea();
		commentField.setTabSize(4);
		commentField.setText("");
		// Wrapping keeps long comments inside the fixed-width column, since the area is not in a
		// scroll pane.
		commentField.setLineWrap(true);
		GridBagConstraints gbc_commentField = new GridBagConstraints();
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
						connect();
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter anywhere in the dialog triggers OK and so connect.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Messages.getString("RassDialog.Cancel"));
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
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
	 * Does nothing when the RASS client is unsupported: the dialog stays open and _ok keeps its
	 * previous value.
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
				// The customer record also carries the UI version so the remote side knows which
				// program version is connecting.
				customer.setUIVersion(MainWindow.getVersion());
				// The customer is stored before _ok is set, so a caller seeing isOk true can rely
				// on it being in place.
				comm.getRass().setCustomer(customer);
				_ok = true;
				setVisible(false);
			} else {
				// On missing fields the dialog stays open so the user can complete them.
				JOptionPane.showMessageDialog(this, Messages.getString("RassDialog.MissingFields"),
						Messages.getString("RassDialog.RASSError"), JOptionPane.ERROR_MESSAGE);
				_ok = false;
			}
		}
	}

	/**
	 * Company, country, first name, last name and email must be non-blank; whitespace-only text
	 * counts as empty.
	 */
	private boolean validateFields() {
		return (companyField.getText().trim().length() > 0 && countryField.getText().trim().length() > 0
				&& firstNameField.getText().trim().length() > 0 && emailField.getText().trim().length() > 0
				&& lastNameField.getText().trim().length() > 0);
	}

	public boolean isOk() {
		return _ok;
	}

}
