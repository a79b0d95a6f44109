/*
 * Builds a chat view for a remote assistance session: a title, a read-only wrapping text area in a
 * scroll pane, and an input row with a text field and a send button. Input stays disabled until
 * setSession attaches a session, which registers the panel as that session's chat listener and
 * enables the controls. A null session disables them again. Outgoing text flows from send to
 * sendText, which sends on the Swing event queue and echoes the line under the local party's name.
 * Incoming text arrives through chatMsg under the remote party's name, and both paths finish in
 * appendText.
 */
package it.renletec.f3xx;

import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.TitlePanel;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.ChatListener;
import it.renletec.fls.rass.Rass;
import it.renletec.fls.rass.RassClientSession;
import it.renletec.fls.rass.RassServerSession;
import it.renletec.fls.rass.RassSession;
import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleChangedEvent;
import it.renletec.log.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ChatPanel extends JPanel implements LocaleChangeListener,
		ChatListener {

	private static final long serialVersionUID = -947301049326272333L;
	private TitlePanel titlePanel;
	private JTextField textField;
	private JButton sendButton;

	private RassSession session;
	private JScrollPane chatScroller;
	private JTextArea chatText;

	/**
	 * Create the panel.
	 */
	public ChatPanel() {
		// No session is set here, so the field and button built by init start disabled.
		init();
	}

	protected void init() {
		setLayout(new BorderLayout());

		titlePanel = new TitlePanel();
		add(titlePanel, BorderLayout.NORTH);

		chatScroller = new JScrollPane();
		chatScroller
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		chatScroller
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		add(chatScroller);
		chatText = new JTextArea();
		chatText.setLineWrap(true);
		chatText.setEditable(false);
		chatText.setText("");
		chatScroller.setViewportView(chatText);

		JPanel inputPane = new JPanel();
		add(inputPane, BorderLayout.SOUTH);
		inputPane.setLayout(new BoxLayout(inputPane, BoxLayout.X_AXIS));

		textField = new JTextField();
		textField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				send();
			}

		});
		// Only setSession with a non-null session enables the field and button; pressing Enter in
		// the field also calls send.
		textField.setEnabled(false);
		textField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		inputPane.add(textField);
		textField.setColumns(10);

		sendButton = new JButton();
		sendButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				send();
			}
		});
		sendButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		sendButton.setEnabled(false);
		sendButton.setActionCommand("OK");
		inputPane.add(sendButton);

		// This must run after sendButton and titlePanel exist, since it sets their text.
		updateLocale();

		Messages.registerLocaleChanged(this);
	}

	protected void updateLocale() {
		sendButton.setText(Messages.getString("Chat.SendText"));
		titlePanel.setText(Messages.getString("Chat.Title"));
	}

	/**
	 * Adds the text plus a newline through ControlUtilities.safeInvokeAndWait; an interruption or
	 * a failure inside the runnable is logged rather than thrown, so callers never see it.
	 */
	protected void appendText(final String text) {
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {

				@Override
				public void run() {
					chatText.append(text + "\n");
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}

	}

	@Override
	public void localeChanged(LocaleChangedEvent e) {
		updateLocale();
	}

	/**
	 * Returns false only when no session is set. True means the send was queued, not that it
	 * succeeded; the outcome appears in the chat area as a labelled line or as "Unable to send: "
	 * plus the text. Copying session into sess ties the deferred send to the session current at
	 * call time.
	 */
	public boolean sendText(final String msg) {
		if (session == null)
			return false;
		final Rass rass = FlsDriver.getInstance().getRass();
		final RassSession sess = session;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				String text = "";
				if (sess.sendChat(msg)) {
					// A server session labels the line with the operator login, and a client
					// session with company[last name], e.g. "C[L]: hi". Any other session type
					// leaves the label empty, which gives ": hi".
					if (sess instanceof RassServerSession) 
						text = rass.getOperator().getLogin();
					else if (sess instanceof RassClientSession)
						text = rass.getCustomer().getCompany() + "["
								+ rass.getCustomer().getLastName() + "]";
					text += ": " + msg;
					appendText(text);
				} else
					appendText("Unable to send: " + msg);
			}
		});
		return true;
	}

	@Override
	public void chatMsg(Object source, String msg) {
		if (session == null)
			return;
		String text;
		// The remote party is the customer on a server session, shown as company[last name]; any
		// other session shows getOperatorName().
		if (session instanceof RassServerSession) {
			RassServerSession s = (RassServerSession) session;
			text = s.getCustomer().getCompany() + "["
					+ s.getCustomer().getLastName() + "]";
		} else {
			text = session.getOperatorName();
		}
		text += ": " + msg;
		appendText(text);
	}

	/**
	 * Clears pending input. The old session is unregistered only when it differs from the new one.
	 */
	public void setSession(RassSession session) {
		textField.setText("");
		if (this.session != null && session != this.session)
			this.session.unregisterChatListener(this);
		this.session = session;
		if (session != null) {
			session.registerChatListener(this);
			textField.setEnabled(true);
			sendButton.setEnabled(true);
			chatText.setEnabled(true);
			titlePanel.setEnabled(true);
		} else {
			textField.setEnabled(false);
			sendButton.setEnabled(false);
			chatText.setEnabled(false);
			titlePanel.setEnabled(false);
		}
	}

	public Object getSession() {
		return session;
	}

	/**
	 * Empty input is ignored. The field is cleared only when sendText returns true, so typed text
	 * is kept while no session is set.
	 */
	private void send() {
		if (textField.getText().length() == 0)
			return;
		if (sendText(textField.getText()))
			textField.setText("");
	}

}
