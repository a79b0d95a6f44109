/*
 * Stand-in for the operator login of the optional operator jar (not the real one): a modal dialog
 * that asks for the operator's login, first and last name and sets them as the RASS operator.
 */
package it.renletec.f3xx;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import it.renletec.f3xx.operator.ServerLogin;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.RassOperator;

public class RassServerLogin extends ServerLogin {
	private static final long serialVersionUID = 1L;
	private final JTextField login = new JTextField(16), first = new JTextField(16), last = new JTextField(16);
	private boolean ok;

	public RassServerLogin(Frame owner) {
		super(owner);
		setTitle("Operator login");
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
		fields.add(new JLabel("Login"));
		fields.add(login);
		fields.add(new JLabel(Messages.getString("RassDialog.FirstNameText")));
		fields.add(first);
		fields.add(new JLabel(Messages.getString("RassDialog.LastNameText")));
		fields.add(last);
		getContentPane().add(fields, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton(Messages.getString("RassDialog.Ok"));
		okButton.addActionListener(e -> {
			if (login.getText().trim().isEmpty())
				return;
			RassOperator op = new RassOperator();
			op.setLogin(login.getText().trim());
			op.setFirstName(first.getText().trim());
			op.setLastName(last.getText().trim());
			op.setUIVersion(MainWindow.getVersion());
			FlsDriver.getInstance().getRass().setOperator(op);
			ok = true;
			setVisible(false);
		});
		JButton cancel = new JButton(Messages.getString("RassDialog.Cancel"));
		cancel.addActionListener(e -> {
			ok = false;
			setVisible(false);
		});
		buttons.add(okButton);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public boolean isOk() {
		return ok;
	}
}
