/*
 * Main Swing window of the program: main turns command-line options into driver host, port, debug
 * and operator settings, then builds one MainWindow on the event thread. The frame holds a
 * fixed-width session area on the left, an optional RASS split pane (session list above chat) and
 * help panel on the right, and an HTML status bar at the bottom. Driver, RASS mode, RASS session,
 * locale and help callbacks arrive here; those that touch components hand the work to the event
 * thread first. When the driver comes up, doUp switches RASS into the chosen mode; later mode and
 * session-state callbacks swap the session panel, show or hide the right-hand panes and resize the
 * frame through updateFrame.
 */
package it.renletec.f3xx;

import it.renletec.connector.CommListener;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.Help;
import it.renletec.f3xx.components.HelpPanel;
import it.renletec.f3xx.components.RassClientLogin;
import it.renletec.f3xx.components.RoundBorder;
import it.renletec.f3xx.operator.OperatorGUI;
import it.renletec.f3xx.operator.ServerLogin;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.Rass.RassMode;
import it.renletec.fls.rass.RassModeListener;
import it.renletec.fls.rass.RassSession;
import it.renletec.fls.rass.RassSessionListener;
import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleChangedEvent;
import it.renletec.log.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.ColorUIResource;

import flssvc.Messages.flsmsgT.msgIdT;
import flssvc.Messages.rassStatusT.stateT;

/**
 * One instance acts as the listener for all five interfaces; rassMode is static so main can set it
 * before any instance exists.
 */
public class MainWindow implements LocaleChangeListener, CommListener, RassModeListener, RassSessionListener, Help.HelpListener {
	
	/**
	 * Filled in by the static initializer below; stays "Unknown" when loading the properties
	 * throws IOException.
	 */
	private static String VERSION = "Unknown";
	
	private static final int LOCAL_WIDTH = 700;
	/**
	 * LOCAL_WIDTH (700) content width plus the 2-pixel horizontal gap and 4 pixels of window
	 * margins, giving 706.
	 */
	private static final int FRAME_WIDTH = LOCAL_WIDTH + 2 + 4; // window width + hgap + win margins
	/**
	 * Base height; in operator mode initialize adds OPERATOR_HEIGHT, giving 582 + 150 = 732.
	 */
	private static final int LOCAL_HEIGHT = 582;
	/**
	 * RASS_WIDTH and HELP_WIDTH are added to FRAME_WIDTH by updateFrame only while the matching
	 * pane is visible.
	 */
	private static final int RASS_WIDTH = 250;
	private static final int HELP_WIDTH = 300;
	private static final int OPERATOR_HEIGHT = 150;
	private JFrame frame;
	private JPanel cPane;
	private JSplitPane rassPanel;
	private SessionListPanel sessionsPanel;
	private ChatPanel chatPanel;
	/**
	 * Set by connect when the wait-for-accept dialog opens and cleared by stopWaiting.
	 */
	private JDialog waitDialog=null;
	private FlsDriver comm = FlsDriver.getInstance();
	private AbstractSessionPanel sessionPanel = null;
	/**
	 * Set to SERVER by main for --operator, read by doUp, and rewritten to LOCAL when the server
	 * login is cancelled or a client session fails.
	 */
	private static RassMode rassMode = RassMode.LOCAL;
	/**
	 * Captured from the split pane's default in initialize, so SERVER mode can restore the divider
	 * after client mode has set it to 0.
	 */
	private int dividerSize=10;
	private HelpPanel helpPanel;
	private JPanel rightPanel;
	private JTextPane infoPane;
	/**
	 * Pending client session, stored on the pending state so the Disconnect button can terminate
	 * it; cleared when a session closes or fails.
	 */
	private RassSession curSession = null;
	/**
	 * Exists only during doUp in SERVER mode; commDown hides and disposes it if a connection drops
	 * while it is open.
	 */
	private ServerLogin serverLogin;
	/**
	 * True for the whole of doUp, so a FAIL mode change raised while doUp is switching modes does
	 * not start doUp again.
	 */
	private boolean _upInProgress = false;

	public static String getVersion() {
		return VERSION;
	}
	
	static {
		Properties prop = new Properties();
		try {
			prop.load(MainWindow.class.getClassLoader().getResourceAsStream("build_info.properties"));
			// Each missing key becomes "X"; a file holding only build.major.number=3 gives
			// "3.X.X.X".
			VERSION = String.format("%s.%s.%s.%s", 
					prop.getProperty("build.major.number", "X"),
					prop.getProperty("build.minor.number", "X"),
					prop.getProperty("build.stage.number", "X"),
					prop.getProperty("build.progressive.number", "X"));
		} catch (IOException e) {
			Logger.getInstance().error(e);
		}
	}
	
	public static void printUsage() {
		System.err.println("Error in commandline");
		System.err.println("Usage: ");
		// The operator option is listed only when operator mode exists, matching main, which
		// otherwise treats it as an unknown argument.
		if (OperatorGUI.hasOperatorMode())
			System.err.print("[--operator] ");
		System.err.println("[--host <host>:<port>] [--rass <host>:<port>]");
	}
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		boolean bad=false;
		Logger.getInstance().setPrintConsole(true);
		// Options taking a value consume the next argument through ++i; the first unknown or
		// malformed option stops parsing, prints usage and no window is built.
		for (int i=0;i<args.length;i++) {
			String arg = args[i];
			if (OperatorGUI.hasOperatorMode() && (arg.equals("--operator") || arg.equals("-o"))) {
				rassMode = RassMode.SERVER;
				continue;
			}
			else if (arg.equals("--host") || arg.equals("-h")) {
				// A value must follow: for args {"--host"}, i is 0 and args.length-1 is 0, so the
				// option is rejected.
				if (i>= args.length-1) {
					bad = true;
					break;
				}
				try {
					URI uri = new URI("fls://"+args[++i]);
					FlsDriver.SetHost(uri.getHost());
					if (uri.getPort() > 0)
						FlsDriver.SetPort(uri.getPort());
				}
				catch (URISyntaxException e) {
					bad = true;
					break;
				}
			}
			else if (arg.equals("--rass") || arg.equals("-r")) {
				if (i>= args.length-1) {
					bad = true;
					break;
				}
				try {
					// Same parsing as --host, applied to the RASS host and port.
					URI uri = new URI("fls://"+args[++i]);
					FlsDriver.SetRassHost(uri.getHost());
					if (uri.getPort() > 0)
						FlsDriver.SetRassPort(uri.getPort());
				}
				catch (URISyntaxException e) {
					bad = true;
					break;
				}
			}
			else if (arg.equals("--debug") || arg.equals("-d")) {
				FlsDevice.Debug = true;
			}
			else {
				bad = true;
				break;
			}
		}
		if (bad) {
			printUsage();
			return;
		}
		// UI work runs on the event thread; the UI defaults are stored before MainWindow is
		// constructed because initialize reads F3xx.border from them.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Setup border
					Border DEFAULT_BORDER = new RoundBorder(new Color(64, 64, 64), 2, 8, 0, 0);
					Border CONTENT_BORDER = new RoundBorder(new Color(64, 64, 64), 2, 8);
					// Update defaults
					UIDefaults uiDefaults = UIManager.getDefaults();
					Color mainBGColor = new ColorUIResource(240,240,240);
					uiDefaults.put("Panel.background", mainBGColor);
					uiDefaults.put("List.background", mainBGColor);
					uiDefaults.put("Tree.background", mainBGColor);
					uiDefaults.put("Tree.textBackground", mainBGColor);
					uiDefaults.put("TitlePanel.foreground", new Color(0,0,153));
					uiDefaults.put("TitlePanel.border", DEFAULT_BORDER);
					uiDefaults.put("TitlePanel.font", new Font("Dialog", Font.BOLD, 16));
					uiDefaults.put("F3xx.border", DEFAULT_BORDER);
					uiDefaults.put("F3xx.content_border", CONTENT_BORDER);
					MainWindow window = new MainWindow();
					window.frame.setVisible(true);
				} catch (Exception e) {
					Logger.getInstance().error(e);
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainWindow() {
		// Do not accumulate log records
		Logger.getInstance().setRecord(false);
		// Listeners are registered before initialize calls comm.start(), so a commUp raised by
		// starting the driver reaches this window.
		comm.registerCommListener(this);
		comm.getRass().registerModeListener(this);
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		UIDefaults uiDefaults = UIManager.getDefaults();
		// Init frame and some subcomponents
		frame = new JFrame();
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/images/FLSLogo.JPG")));
		BorderLayout borderLayout = (BorderLayout)frame.getContentPane().getLayout();
		borderLayout.setVgap(2);
		borderLayout.setHgap(2);
		// Width starts at LOCAL_WIDTH; updateFrame later resets it to FRAME_WIDTH plus the visible
		// panes.
		frame.setBounds(100, 100, LOCAL_WIDTH, LOCAL_HEIGHT+(OperatorGUI.hasOperatorMode() ? OPERATOR_HEIGHT:0));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		cPane = new JPanel();
		// cPane keeps LOCAL_WIDTH in the WEST slot, so extra frame width added by updateFrame goes
		// to rightPanel in CENTER.
		cPane.setMinimumSize(new Dimension(LOCAL_WIDTH, 0));
		cPane.setPreferredSize(new Dimension(LOCAL_WIDTH, 0));
		frame.getContentPane().add(cPane, BorderLayout.WEST);
		cPane.setLayout(new BorderLayout(0, 0));
		// Wait cursor stays until rassModeChanged sets the default cursor after the first mode
		// switch.
		cPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Add action for help
		Action helpAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				helpRequested(ae.getSource());
			}
      };
      // Bound with WHEN_IN_FOCUSED_WINDOW so F1 calls helpRequested wherever focus is inside the
      // frame.
      KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
      ((JComponent)frame.getContentPane()).getActionMap().put("Help", helpAction);
      ((JComponent)frame.getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "Help");
		
		rightPanel = new JPanel();
		frame.getContentPane().add(rightPanel, BorderLayout.CENTER);
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.X_AXIS));
		
		rassPanel = new JSplitPane();
		rassPanel.setBorder((Border) uiDefaults.get("F3xx.border"));
		rassPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		rassPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
		rightPanel.add(rassPanel);
		// Hidden until SERVER mode or an opened client session makes it visible.
		rassPanel.setVisible(false);
		rassPanel.setResizeWeight(0.5);
		rassPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
		rassPanel.setMinimumSize(new Dimension(200, 0));
		rassPanel.setPreferredSize(new Dimension(RASS_WIDTH, 200));
		// Read after the split pane is created so the look-and-feel default can be restored in
		// SERVER mode.
		dividerSize=rassPanel.getDividerSize();
		
		sessionsPanel = new SessionListPanel();
		BorderLayout borderLayout_1 = (BorderLayout)sessionsPanel.getLayout();
		borderLayout_1.setVgap(2);
		sessionsPanel.setEnabled(false);
		rassPanel.setLeftComponent(sessionsPanel);

		chatPanel = new ChatPanel();
		BorderLayout borderLayout_2 = (BorderLayout)chatPanel.getLayout();
		borderLayout_2.setVgap(2);
		chatPanel.setEnabled(false);
		rassPanel.setRightComponent(chatPanel);
		
		helpPanel = new HelpPanel();
		// Showing or hiding help changes the frame width and tells the current session panel
		// whether to push help updates.
		helpPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent event) {
				updateFrame();
				if (sessionPanel != null)
					sessionPanel.setHelpUpdate(false);
			}
			@Override
			public void componentShown(ComponentEvent e) {
				updateFrame();
				if (sessionPanel != null)
					sessionPanel.setHelpUpdate(true);
			}
		});
		rightPanel.add(helpPanel);
		helpPanel.setVisible(false);
		helpPanel.setPreferredSize(new Dimension(HELP_WIDTH, 0));

		GridBagConstraints gbc_rassPanel = new GridBagConstraints();
		gbc_rassPanel.fill = GridBagConstraints.BOTH;
		gbc_rassPanel.insets = new Insets(0, 0, 0, 5);
		gbc_rassPanel.gridx = 0;
		gbc_rassPanel.gridy = 0;
		GridBagConstraints gbc_helpPanel = new GridBagConstraints();
		gbc_helpPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_helpPanel.gridx = 1;
		gbc_helpPanel.gridy = 0;
		
		JPanel statusPanel = new JPanel();
		statusPanel.setBorder(new RoundBorder(new Color(64, 64, 64), 2, 8, 4, 2));
		frame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
		// Width follows the frame as sized at this point; the height is fixed at 26 pixels.
		statusPanel.setPreferredSize(new Dimension(frame.getWidth(), 26));
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		
		infoPane = new JTextPane();
		infoPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent hle) {
				// Activated links open in the desktop browser; without Desktop support the click
				// does nothing.
				if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType()) && Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(hle.getURL().toURI());
					} catch (IOException e) {
						Logger.getInstance().error(e);
					} catch (URISyntaxException e) {
						Logger.getInstance().error(e);
					}
				}
			}
		});
		infoPane.setEditable(false);
		infoPane.setContentType("text/html");
		infoPane.setOpaque(false);
		statusPanel.add(infoPane);

		// Runs after frame, helpPanel and infoPane exist, since updateLocale writes to all three;
		// updateFrame then sizes the frame to 706 wide with both side panes hidden.
		updateLocale();
		updateFrame();
		Messages.registerLocaleChanged(this);
		// The driver starts only after the components exist, because its callbacks reach them.
		comm.start();
		Help.registerHelpListener(this);
		Help.registerHelpListener(helpPanel);
		comm.getRass().registerSessionListener(this);
		// The help panel's RASS button is the only trigger of a client connection in this class.
		helpPanel.addRassActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				connect();
			}
		});
	}

	/**
	 * Without a server login (any mode other than SERVER) the loop runs once; in SERVER mode, a
	 * failed switch shows an error and reopens the login until it succeeds or the user cancels.
	 * Trace: login ok, switch fails, error shown, login reopened, user cancels, loop breaks with
	 * res false, and RASS falls back to LOCAL.
	 */
	private synchronized void doUp() {
		_upInProgress = true;
		boolean res=false;
		if (rassMode == RassMode.SERVER)
			this.serverLogin = OperatorGUI.buildRassServerLogin(frame);
		do {
			if (serverLogin != null) {
				serverLogin.setModal(true);
				serverLogin.setVisible(true);
				res= serverLogin.isOk();
				if (!res)
					break;
			}
			// rassModeChanged restores the default cursor once the switch is reported.
			cPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			res = comm.getRass().switchMode(rassMode);
			if (!res) {
				JOptionPane.showMessageDialog(frame, Messages.getString("RassDialog.UnableConnect"),
						Messages.getString("RassDialog.RASSError"),
						JOptionPane.ERROR_MESSAGE);
			}
		} while (!res && serverLogin != null && serverLogin.isOk());
		if (!res && serverLogin !=null && !serverLogin.isOk()) {
			rassMode = RassMode.LOCAL;
			res = comm.getRass().switchMode(rassMode);
		}
		// Dispose and null the login so commDown does not act on a stale dialog.
		if (serverLogin != null) {
			serverLogin.dispose();
			serverLogin = null;
		}
		_upInProgress = false;
	}
	
	@Override
	public void commUp(Object sender) {
		// Deferred to the event thread because doUp shows modal dialogs.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				doUp();
			}
		});
	}

	@Override
	public void commDown(Object sender) {
		try {
			// Blocks the calling thread until the server login is closed and the RASS panes are
			// hidden.
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Close server login window
					if (serverLogin != null) {
						serverLogin.setVisible(false);
						serverLogin.dispose();
					}
					sessionsPanel.setVisible(false);
					sessionsPanel.setEnabled(false);
					rassPanel.setVisible(false);
					// Passes null to the RassSession overload, which only empties cPane and
					// returns, leaving the sessionPanel field as it was.
					clearSessionPanel();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}

	@Override
	public void commFailed(Object sender) {
	}
	
	protected void clearSessionPanel() {
		// The cast selects the RassSession overload instead of the AbstractSessionPanel one.
		setSessionPanel((RassSession)null);
	}
	
	/**
	 * Disposes the old panel before the new one is stored; every caller in this class passes a
	 * newly created panel.
	 */
	protected void setSessionPanel(AbstractSessionPanel panel) {
		cPane.removeAll();
		if (sessionPanel != null)
			sessionPanel.dispose();
		sessionPanel = panel;
		cPane.add(panel, BorderLayout.CENTER);
		cPane.revalidate();
	}
	
	/**
	 * The old panel is disposed only when it shows a different session; handleSessionStateChange
	 * calls this only when the session differs or no panel exists.
	 */
	protected void setSessionPanel(RassSession session) {
		cPane.removeAll();
		if (session == null) {
			return;
		}
		else if (sessionPanel != null && !session.equals(sessionPanel.getSession())) {
			sessionPanel.dispose();
			sessionPanel = null;
		}
		sessionPanel = new SessionPanel(session);
		cPane.add(sessionPanel, BorderLayout.CENTER);
		cPane.revalidate();
	}
	
	protected AbstractSessionPanel getSessionPanel() {
		return sessionPanel;
	}
	
	@Override
	public void rassModeChanged(Object sender, final RassMode newMode, final RassMode oldMode) {
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Every mode change first installs a fresh empty SessionPanel, disposing the
					// previous one.
					setSessionPanel(new SessionPanel());
					switch (newMode) {
					case OFF:
						Logger.getInstance().error("RASS switched to OFF mode (should never happen)");
						break;
					case LOCAL:
						// Switching to local
						curSession = null;
						rassPanel.setVisible(false);
						helpPanel.setRassVisible(true);
						// The RASS button is enabled only when the driver reports client support.
						helpPanel.setRassEnabled(comm.getRass().clientSupported());
						break;
					case SERVER:
						sessionsPanel.setVisible(true);
						sessionsPanel.setEnabled(true);
						rassPanel.setVisible(true);
						// Restores the divider that client mode set to 0 and splits the pane
						// evenly.
						rassPanel.setDividerSize(dividerSize);
						rassPanel.setDividerLocation(0.5);
						helpPanel.setRassVisible(false);
						break;
					case CLIENT:
						// Keep RASS button visible but disabled
						helpPanel.setRassVisible(true);
						helpPanel.setRassEnabled(false);
						break;
					case FAIL:
						// Issue error and bring RASS up again
						if (oldMode == RassMode.CLIENT || oldMode == RassMode.SERVER)
							JOptionPane.showMessageDialog(frame, Messages.getString("RassDialog.RassServerError"),
								Messages.getString("RassDialog.RASSError"),
								JOptionPane.INFORMATION_MESSAGE);
						// Skipped while doUp is already running; otherwise SERVER is retried,
						// CLIENT falls back to LOCAL, any other old mode keeps the current
						// rassMode, and doUp runs again here on the event thread.
						if (!_upInProgress) {
							if (oldMode == RassMode.SERVER)
								rassMode = oldMode;
							else if (oldMode == RassMode.CLIENT)
								rassMode = RassMode.LOCAL;
							doUp();
						}
						break;
					default:
						break;
					}
					// Update frame size etc
					updateFrame();
					// Re-layout all
					frame.revalidate();
					cPane.revalidate();
					// Ends the wait cursor set by initialize and doUp.
					cPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}
	
	private void updateFrame() {
		// Width is FRAME_WIDTH plus each visible pane: both visible gives 706 + 250 + 300 = 1256;
		// the frame is resizable only while a side pane is shown, and its height is kept.
		int w = 0;
		if (rassPanel.isVisible())
			w += RASS_WIDTH;
		if (helpPanel.isVisible()) 
			w += HELP_WIDTH;
		frame.setResizable(helpPanel.isVisible() || rassPanel.isVisible());
		frame.setSize(FRAME_WIDTH+w, frame.getSize().height);
		rassPanel.revalidate();
		helpPanel.revalidate();
	}

	/**
	 * Update locales
	 */
	protected void updateLocale() {
		// The title message carries a format slot for VERSION.
		frame.setTitle(String.format(Messages.getString("MainWindow.Title"), VERSION));
		helpPanel.setTitle(Messages.getString("MainWindow.Help"));
		infoPane.setText(Messages.getString("MainWindow.HtmlInfo"));
		// Force update help
		if (helpPanel.isVisible())
			sessionPanel.getHelpForNode();
	}

	@Override
	public void localeChanged(LocaleChangedEvent evt) {
	   // Locale events may arrive off the event thread, so the update waits for the event thread
	   // to apply it.
	   try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					updateLocale();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}

	@Override
	public void newRassSession(Object sender, RassSession session) {
		// Handled only in client mode
		if (comm.getRass().getMode() == RassMode.CLIENT)
			handleSessionStateChange(session, null);
	}

	@Override
	public void rassSessionStateChanged(Object sender,
			final RassSession session, final stateT prevStatus) {
		// Same singleton as the comm field.
		FlsDriver comm = FlsDriver.getInstance();
		switch (comm.getRass().getMode()) {
		case SERVER:
			// Handle only accepted session if in server mode
			if (session.equals(this.sessionsPanel.getAcceptedSession()))
				handleSessionStateChange(session, prevStatus);
			break;
		case CLIENT:
			// Handle any session if in client mode
			handleSessionStateChange(session, prevStatus);
			break;
		default:
			// In any other mode the change is logged and dropped.
			Logger.getInstance().error("Got RASS session state change for session "+session.getId()+
					" while in "+comm.getRass().getMode().name()+" mode");
			return;
		}
	}
	
	private void handleSessionStateChange(final RassSession session, final stateT prevStatus) {
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					Logger.getInstance().info("State changed "+session.getState().name());
					// Dispatch on the numeric state: 1, 4, 5 and 6 mean closed or failed, 2
					// pending, 3 open; other values are ignored.
					switch (session.getState().getNumber()) {
					// Session closed or failed
					case 1:
					case 4:
					case 5:
					case 6:
						stopWaiting();
						curSession = null;
						Object msg = "";
						stateT cause = session.getState();
						RassMode mode = comm.getRass().getMode();
						// In local mode, no need to do anything
						if (mode == RassMode.LOCAL)
							return;
						// If in server mode, handle only if it is current session
						if (mode == RassMode.SERVER) {
							// Closures of sessions other than the one shown are ignored; for the
							// shown one, RASS devices are cleaned and an empty panel installed.
							if (!session.equals(sessionPanel.getSession()))
								return;
							comm.cleanRassDevices();
							setSessionPanel(new SessionPanel());
							curSession = null;
						}
						chatPanel.setSession(null);
						// A client goes back to LOCAL once its session ends.
						if (mode == RassMode.CLIENT)
							comm.getRass().switchMode(RassMode.LOCAL);
						// Here if connection is lost or session is terminated by peer
						// Issue disconnected message and set state to local
						switch (cause.getNumber()) {
						case 1:
							msg = Messages.getString("RassDialog.RassNetworkError");
							break;
						case 4:
							msg = Messages.getString("RassDialog.RassSessionRefused");
							break;
						case 5:
							JTextPane tp = new JTextPane();
							tp.setEditable(false);
							tp.setContentType("text/html");
							tp.setBorder(null);
							tp.setOpaque(false);
							tp.setText(Messages.getString("RassDialog.RassUnavailable"));
							tp.addHyperlinkListener(new HyperlinkListener() {
								public void hyperlinkUpdate(HyperlinkEvent hle) {
									if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType()) && Desktop.isDesktopSupported()) {
										try {
											// Links in this notice open the desktop mail client
											// rather than the browser.
											Desktop.getDesktop().mail(hle.getURL().toURI());
										} catch (IOException e) {
											Logger.getInstance().error(e);
										} catch (URISyntaxException e) {
											Logger.getInstance().error(e);
										}
									}
								}
							});
							msg = tp;
							break;
						default:
							msg = Messages.getString("RassDialog.RassSessionEnded");
							break;
						}
						JOptionPane.showMessageDialog(frame, msg,
								Messages.getString("RassDialog.RASSWarning"),
								JOptionPane.WARNING_MESSAGE);
						break;
					// Session pending
					case 2:
						// Kept so the Disconnect button in connect's wait dialog can terminate it.
						curSession = session;
						// Nothing to do here
						break;
					// Session open
					case 3:
						// Stop waiting in any case
						stopWaiting();
						if (comm.getRass().getMode()==RassMode.SERVER) {
							try {
								Logger.getInstance().info("Sending device notify registration");
								// Here we reply with a registration for device notification
								if (!comm.sendMessageWithReply(FlsDriver.RASS, comm.getMessageWithIdBuilder(msgIdT.registerForDeviceNotif).build(), 2000L))
									Logger.getInstance().error("Unable to send device notify registration");
							} catch (InterruptedException e) {
								Logger.getInstance().error(e);
								return;
							}
							// Bind session panel; only replace if the session is different
							AbstractSessionPanel sp = getSessionPanel();
							if (sp == null || !session.equals(sp.getSession()))
								setSessionPanel(session);
						}
						else {
							Logger.getInstance().info("RASS session accepted");
							// Client side: the session panel is shown and the split divider set to
							// 0 at location 0.0, so the session list on top is collapsed and the
							// chat fills the RASS pane.
							AbstractSessionPanel sp = new SessionPanel(session);
							setSessionPanel(sp);
							if (sp != null)
								rassPanel.setVisible(true);
							updateFrame();
							rassPanel.setDividerSize(0);
							rassPanel.setDividerLocation(0.0);
							frame.revalidate();
						}
						// The chat follows the opened session in both modes.
						chatPanel.setSession(session);
						JOptionPane.showMessageDialog(frame, Messages.getString("RassDialog.RassSessionAccepted"),
								Messages.getString("RassDialog.RASSWarning"),
								JOptionPane.INFORMATION_MESSAGE);
						break;
					default:
						break;
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}


	/**
	 * Initiate connection to server
	 */
	private void connect() {
		// After the modal client login, a failed switch to CLIENT reverts to LOCAL; on success a
		// non-modal wait dialog opens and connect returns, leaving handleSessionStateChange to
		// close it when the session opens or ends.
		FlsDriver comm = FlsDriver.getInstance();
		RassClientLogin login = new RassClientLogin(frame);
		login.setModal(true);
		login.setVisible(true);
		login.dispose();
		if (login.isOk()) {
			if (!comm.getRass().switchMode(RassMode.CLIENT)) {
				JOptionPane.showMessageDialog(frame, Messages.getString("RassDialog.UnableConnect"),
						Messages.getString("RassDialog.RASSError"),
						JOptionPane.ERROR_MESSAGE);
				comm.getRass().switchMode(RassMode.LOCAL);
				return;
			}
			// Waiting for accept from server
			JOptionPane waitPane = new JOptionPane(Messages.getString("RassDialog.WaitAccept"),
					JOptionPane.INFORMATION_MESSAGE);
			JButton disconnectButton = new JButton(Messages.getString("RassDialog.Disconnect"));
			disconnectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Terminates a pending session if one was announced, returns RASS to LOCAL and
					// closes this dialog.
					if (curSession != null) {
						// Request terminate
						curSession.terminate();
						curSession = null;
					}
					comm.getRass().switchMode(RassMode.LOCAL);
					stopWaiting();
				}
			});
			waitPane.setOptions(new Object[] {disconnectButton});
			waitDialog = new JDialog();
			// closed only through its Disconnect button, which ends the pending session
			waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			waitDialog.setLocationByPlatform(true);
			waitDialog.setAlwaysOnTop(true);
			waitDialog.setTitle(Messages.getString("RassDialog.RASSInfo"));
			waitDialog.setContentPane(waitPane);
			waitDialog.pack();
			waitDialog.setVisible(true);
		}
	}

	
	/**
	 * waitDialog is non-null exactly while the wait-for-accept dialog is open.
	 */
	private boolean isWaiting() {
		return waitDialog != null;
	}
	
	/**
	 * Stop waiting for client login
	 */
	private void stopWaiting() {
		// Repeated calls do nothing once the dialog is gone, so both the Disconnect button and
		// session state changes may call it.
		if (isWaiting()) {
			waitDialog.dispose();
			waitDialog = null;
		}
	}

	@Override
	public void helpChanging(Object source, String resource) {
		// Making the panel visible also fires its componentShown listener from initialize, which
		// tells the session panel to push help updates.
		helpPanel.setVisible(true);
		updateFrame();
	}
	
	@Override
	public void helpRequested(Object source) {
		// no session panel before the driver first comes up
		if (sessionPanel != null)
			sessionPanel.getHelpForNode();
	}
}
