/*
 * Shows a modal progress dialog that the user cannot close while a worker thread downloads a
 * firmware package to a device. downloadFirmware registers the dialog as the package's listener,
 * starts the worker, then shows the dialog. Showing it blocks the caller until the worker hides it
 * after the download returns; the listener is then removed and the worker's result returned.
 * Action and progress notifications update the label and bar through
 * ControlUtilities.safeInvokeAndWait.
 */
package it.renletec.f3xx.panels;

import it.renletec.f3xx.Messages;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.fls.FirmwarePackage;
import it.renletec.fls.FlsDevice;
import it.renletec.log.Logger;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class FirmwareUpgradeDialog extends JDialog implements FirmwarePackage.FirmwareNotifyListener {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Preview entry point: the dialog has no package, and DISPOSE_ON_CLOSE replaces the
	 * constructor's DO_NOTHING_ON_CLOSE so the window can be closed.
	 */
	public static void main( String[] args) {
		try {
			FirmwareUpgradeDialog dialog= new FirmwareUpgradeDialog();
			dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible( true);
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}

	private final JPanel		contentPanel= new JPanel();
	private JLabel				actionLabel;
	private JProgressBar		progressBar;

	private FirmwarePackage		fp= null;

	public FirmwareUpgradeDialog() { this( null); }

	public FirmwareUpgradeDialog( FirmwarePackage fp) {
		this.fp= fp;
		setAlwaysOnTop( true);
		// The user cannot close the dialog; only the worker's setVisible(false) ends the modal
		// wait in downloadFirmware.
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE);
		setIconImage( Toolkit.getDefaultToolkit().getImage( FirmwareUpgradeDialog.class.getResource( "/images/FLSLogo.JPG")));
		setModal( true);
		// TOOLKIT_MODAL blocks input to every window of the toolkit, not only the owner.
		setModalityType( Dialog.ModalityType.TOOLKIT_MODAL);
		setBounds(100, 100, 446, 125);
		getContentPane().setLayout( new BorderLayout());
		contentPanel.setBorder( new EmptyBorder( 5, 5, 5, 5));
		getContentPane().add( contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{0};
		gbl_contentPanel.rowHeights = new int[]{0, 30};
		gbl_contentPanel.columnWeights = new double[]{0.0};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0};
		contentPanel.setLayout(gbl_contentPanel);
		{
			actionLabel= new JLabel( "---");
			GridBagConstraints gbc_actionLabel= new GridBagConstraints();
			gbc_actionLabel.insets= new Insets( 0, 0, 5, 0);
			gbc_actionLabel.gridx= 0;
			gbc_actionLabel.gridy= 0;
			contentPanel.add( actionLabel, gbc_actionLabel);
		}
		{
			progressBar= new JProgressBar();
			progressBar.setStringPainted( true);
			GridBagConstraints gbc_progressBar= new GridBagConstraints();
			gbc_progressBar.gridx= 0;
			gbc_progressBar.gridy= 1;
			contentPanel.add( progressBar, gbc_progressBar);
		}
		setTitle( Messages.getString( "FirmwareUpgrade.Title"));
	}

	@Override
	public void FirmwareActionChanged( Object sender) {
		final FirmwarePackage fp= ( FirmwarePackage) sender;
		// The message key is built from the action's enum constant name; for example, a constant
		// named X reads the key FirmwareUpgrade.X.
		final String text= Messages.getString( "FirmwareUpgrade." + fp.getAction().name());
		try {
			ControlUtilities.safeInvokeAndWait( new Runnable() {
				public void run() {
					actionLabel.setText( text);
				}
			});
		}
		catch ( InvocationTargetException e) {
			Logger.getInstance().error( e);
		}
		catch ( InterruptedException e) {
			Logger.getInstance().error( e);
		}
	}

	@Override
	public void FirmwareProgressChanged( Object sender) {
		final FirmwarePackage fp= ( FirmwarePackage) sender;
		int p= fp.getProgress();
		// Progress is clamped to the bar's default 0..100 range, so -5 shows as 0 and 130 as 100;
		// the clamped copy is final so the anonymous Runnable can capture it.
		if ( p< 0) { p= 0; }
		if ( p> 100) { p= 100; }
		final int prog= p;
		try {
			ControlUtilities.safeInvokeAndWait( new Runnable() {
				public void run() {
					progressBar.setValue( prog);
				}
			});
		}
		catch ( InvocationTargetException e) {
			Logger.getInstance().error( e);
		}
		catch ( InterruptedException e) {
			Logger.getInstance().error( e);
		}
	}

	public boolean downloadFirmware( FlsDevice dev) {
		// Without a package or a device, nothing is shown and the result is false.
		if ( fp== null || dev== null) { return false; }
		fp.addFirmwareListener( this);
		Download d= new Download( dev);
		Thread downloadThread= new Thread( d);
		downloadThread.start();
		try {
			// Showing a modal dialog does not return until it is hidden, so this call waits for
			// the Download worker to finish.
			ControlUtilities.safeInvokeAndWait( new Runnable() {
				public void run() {
					setVisible( true);
				}
			});
		}
		catch ( InvocationTargetException e) {
			Logger.getInstance().error( e);
		}
		catch ( InterruptedException e) {
			Logger.getInstance().error( e);
		}
		fp.removeFirmwareListener( this);
		return d.getResult();
	}

	private class Download implements Runnable {

		FlsDevice dev;
		/**
		 * Stays false until dev.downloadFirmware returns; downloadFirmware reads it after the
		 * dialog has closed.
		 */
		boolean res= false;
		
		public Download( FlsDevice dev) {
			this.dev= dev;
		}

		@Override
		public void run() {
			res= dev.downloadFirmware( fp);
			try {
				ControlUtilities.safeInvokeAndWait( new Runnable() {
					public void run() {
						setVisible( false);
					}
				});
			}
			catch ( InvocationTargetException e) {
				Logger.getInstance().error( e);
			}
			catch ( InterruptedException e) {
				Logger.getInstance().error( e);
			}
		}
		
		public boolean getResult() {
			return res;
		}

	}

}
