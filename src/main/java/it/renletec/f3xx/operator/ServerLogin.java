/*
 * Abstract dialog that the reflectively loaded login class is cast to; each subclass supplies
 * isOk.
 */
package it.renletec.f3xx.operator;

import java.awt.Frame;

import javax.swing.JDialog;

public abstract class ServerLogin extends JDialog {

	private static final long serialVersionUID = 1L;

	public ServerLogin() {
		super();
	}

	public ServerLogin( Frame owner) {
		super( owner);
	}

	public abstract boolean isOk();

}
