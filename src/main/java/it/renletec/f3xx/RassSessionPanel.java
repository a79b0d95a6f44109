/*
 * Builds a read-only session panel with a title bar above an HTML text pane whose contents both
 * come from message keys. init creates the components and fills them through updateLocale, which
 * can run again later to replace the texts in the current language.
 */
package it.renletec.f3xx;

import it.renletec.f3xx.components.TitlePanel;
import it.renletec.fls.rass.RassSession;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class RassSessionPanel extends AbstractSessionPanel {
	private static final long serialVersionUID = 3572215257381613365L;

	private TitlePanel titlePanel;
	private JTextPane textPane;

	/**
	 * Create the panel.
	 */
	public RassSessionPanel() {
		super();
	}

	/**
	 * Create the panel.
	 */
	public RassSessionPanel(RassSession session) {
		super(session);
	}

	@Override
	protected void init() {
		UIDefaults uiDefaults = UIManager.getDefaults();

		setLayout(new BorderLayout(0, 0));

		titlePanel = new TitlePanel();
		add(titlePanel, BorderLayout.NORTH);
		titlePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		// If this UIDefaults key is not set, get returns null and the panel simply has no border.
		panel.setBorder((Border)uiDefaults.get("F3xx.content_border"));
		panel.setLayout(new BorderLayout(0, 0));

		textPane = new JTextPane();
		textPane.setEditable(false);
		// The content type is set before any text, so the message text is parsed as HTML.
		textPane.setContentType("text/html");
		panel.add(textPane, BorderLayout.CENTER);

		// Must follow the creation of titlePanel and textPane, which updateLocale writes to.
		updateLocale();
	}

	@Override
	public void getHelpForNode() {
	}

	@Override
	public void dispose() {
	}

	@Override
	protected void updateLocale() {
		titlePanel.setText(Messages.getString("RASSSessionPanel.Title"));

		textPane.setText(Messages.getString("RASSSessionPanel.Text"));
	}
}
