/*
 * Panel that shows HTML help. As a help listener, it replaces its text with the document loaded
 * for each requested resource and scrolls back to the top. As a locale listener, it relabels its
 * action button. A title bar with a close button sits above a scrollable read-only HTML pane,
 * whose clicked links open in the desktop browser. Below the pane is a button whose handling
 * callers supply.
 */
package it.renletec.f3xx.components;

import it.renletec.f3xx.Messages;
import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleChangedEvent;
import it.renletec.log.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpPanel extends JPanel implements Help.HelpListener, LocaleChangeListener {

	private static final long serialVersionUID = -2197449339977063230L;
	public static final Border HELP_BORDER = new RoundBorder(new Color(0x40, 0x40,
			0x40), 2, 8, 1, 1);

	private JTextPane helpPane;
	private TitlePanel titlePanel;
	private JPanel panel;
	private JButton closeButton;
	private JPanel rassPanel;
	private JButton rassButton;

	public HelpPanel() {
		init();
	}

	public HelpPanel(LayoutManager layout) {
		super(layout);
		init();
	}

	public HelpPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		init();
	}

	public HelpPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		init();
	}

	/**
	 * Every constructor calls this method, and it sets its own BorderLayout, so a layout passed to
	 * the layout constructors is replaced. The button must exist before updateLocale runs, and
	 * registering here subscribes each new panel to locale changes.
	 */
	public void init() {
		setLayout(new BorderLayout(0, 2));

		titlePanel = new TitlePanel();
		add(titlePanel, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This only hides the panel, so it can be shown again with its content intact.
				HelpPanel.this.setVisible(false);
			}
		});
		closeButton.setBorder(new EmptyBorder(0, 0, 0, 0));
		closeButton.setContentAreaFilled(false);
		closeButton.setPreferredSize(new Dimension(32, 16));
		closeButton.setMinimumSize(new Dimension(32, 16));
		closeButton.setMaximumSize(new Dimension(32, 16));
		closeButton.setIcon(new ImageIcon(HelpPanel.class.getResource("/images/close.png")));
		titlePanel.add(closeButton, BorderLayout.EAST);

		panel = new JPanel();
		panel.setBorder(HELP_BORDER);
		add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		scrollPane.setViewportBorder(new EmptyBorder(2, 2, 2, 2));
		panel.add(scrollPane, BorderLayout.CENTER);

		helpPane = new JTextPane();
		helpPane.addHyperlinkListener(new HyperlinkListener() {
			
			@Override
			public void hyperlinkUpdate(HyperlinkEvent hle) {
				// Hover events are ignored, and only a click opens the link. The link only opens
				// where the Desktop API is available; otherwise nothing happens.
				if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(hle.getURL().toURI());
						} catch (IOException e) {
							Logger.getInstance().error(e);
						} catch (URISyntaxException e) {
							Logger.getInstance().error(e);
						}
					}
				}
			}
		});
		// HTML content type makes the help markup render instead of showing as plain text.
		helpPane.setContentType("text/html");
		helpPane.setEditable(false);
		helpPane.setBorder(null);
		scrollPane.setViewportView(helpPane);
		
		rassPanel = new JPanel();
		panel.add(rassPanel, BorderLayout.SOUTH);
		
		rassButton = new JButton();
		rassPanel.add(rassButton);
		Messages.registerLocaleChanged(this);
		updateLocale();
	}

	public void setHelp(String text) {
		helpPane.setText(text);
	}

	public void setTitle(String text) {
		titlePanel.setText(text);
	}

	public String getTitle() {
		return titlePanel.getText();
	}

	/**
	 * Callers attach their own handling to the button; the panel adds none of its own.
	 */
	public void addRassActionListener(ActionListener al) {
		rassButton.addActionListener(al);
	}

	@Override
	public void helpChanging(Object source, String resource) {
		setHelp(Help.getDocument(resource));
		// The caret is reset so the new document shows from its start rather than at the previous
		// scroll position.
		helpPane.setCaretPosition(0);
	}

	@Override
	public void helpRequested(Object source) {}

	@Override
	public void localeChanged(LocaleChangedEvent e) {
		updateLocale();
	}

	private void updateLocale() {
		rassButton.setText(Messages.getString("MainPanel.RASSButton"));
	}
	
	public void setRassVisible(boolean vis) {
		rassButton.setVisible(vis);
	}

	public void setRassEnabled(boolean en) {
		rassButton.setEnabled(en);
	}
}
