/*
 * Lists the RASS server sessions reported by FlsDriver, lets the user accept one waiting session,
 * reject waiting ones or close the accepted one, and shows the selected customer's details below
 * the list. Session callbacks wrap their model changes in Runnables handed to
 * ControlUtilities.safeInvokeAndWait. setEnabled(true) attaches the session and locale listeners
 * and replays the existing sessions, while setEnabled(false) and dispose detach them.
 * updateComponents derives the button states and the details from the selection and
 * _acceptedSession. The numeric session state drives everything: 2 is waiting, 3 is active, and 1,
 * 4, 5 and 6 remove the session from the list.
 */
package it.renletec.f3xx;

import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.TitlePanel;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.RassCustomer;
import it.renletec.fls.rass.RassServerSession;
import it.renletec.fls.rass.RassSession;
import it.renletec.fls.rass.RassSessionListener;
import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleChangedEvent;
import it.renletec.log.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SessionListPanel extends JPanel implements RassSessionListener, LocaleChangeListener {
	private static final long								serialVersionUID	= -6226912990525448475L;

	/**
	 * Holds only server sessions, and newRassSession skips any session the model already contains
	 * by equals.
	 */
	private final DefaultListModel<RassServerSession>				model				= new DefaultListModel<RassServerSession>();
	private final SessionListPanel.RassSessionListRenderer	renderer			= new SessionListPanel.RassSessionListRenderer();

	private JList<RassServerSession>								sessionsList;
	private JButton											acceptButton;
	private JButton											rejectButton;
	private JButton											closeButton;

	/**
	 * The one session accepted from this panel. It enables Close and the orange colour, blocks
	 * accepting a second session, and is cleared on a failed accept or when the session leaves the
	 * list.
	 */
	private RassServerSession								_acceptedSession	= null;
	private TitlePanel titlePanel;
	private JScrollPane scrollPane;
	private JTextPane detailsPane;
	private JPanel panel;
	private JScrollPane detailsScroll;


	/**
	 * Create the panel.
	 */
	public SessionListPanel() {
		init();
	}

	public void init() {
		setBounds(100, 100, 347, 220);
		setLayout(new BorderLayout(0, 0));

		titlePanel = new TitlePanel();

		add(titlePanel, BorderLayout.NORTH);

		JPanel contentPanel = new JPanel();
		add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

		panel = new JPanel();
		contentPanel.add(panel);
		panel.setLayout(new BorderLayout(0, 0));

		scrollPane = new JScrollPane();
		panel.add(scrollPane, BorderLayout.CENTER);
		scrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		sessionsList = new JList<RassServerSession>();
		sessionsList.setVisibleRowCount(0);
		sessionsList.setPreferredSize(null);
		sessionsList.setModel(model);
		sessionsList.setCellRenderer(renderer);
		sessionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Programmatic changes also land here, such as setSelectedIndex(-1) after a termination or
		// a removal, so the buttons and details always follow the selection.
		sessionsList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateComponents();
			}
		});
		scrollPane.setViewportView(sessionsList);

		JPanel buttonPane = new JPanel();
		panel.add(buttonPane, BorderLayout.EAST);
		GridBagLayout gbl_buttonPane = new GridBagLayout();
		// One 104-pixel column and three 25-pixel rows. The trailing 0 size and Double.MIN_VALUE
		// weight add an empty last column and row that take the extra space, so the buttons stay
		// packed at the top.
		gbl_buttonPane.columnWidths = new int[]{104, 0};
		gbl_buttonPane.rowHeights = new int[]{25, 25, 25, 0};
		gbl_buttonPane.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_buttonPane.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		buttonPane.setLayout(gbl_buttonPane);

		rejectButton = new JButton(Messages.getString("SessionList.Reject"));
		rejectButton.setEnabled(false);
		// Reject and Close both terminate the selected session; they differ only in the states
		// that enable them.
		rejectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				terminateSession();
			}
		});
		
		// Its text is set later by updateLocale.
		acceptButton = new JButton();
		acceptButton.setEnabled(false);
		acceptButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				acceptSession();
			}
		});
		acceptButton.setActionCommand("ACCEPT");
		GridBagConstraints gbc_acceptButton = new GridBagConstraints();
		gbc_acceptButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_acceptButton.insets = new Insets(0, 0, 5, 0);
		gbc_acceptButton.gridx = 0;
		gbc_acceptButton.gridy = 0;
		buttonPane.add(acceptButton, gbc_acceptButton);
		rejectButton.setActionCommand("REJECT");
		GridBagConstraints gbc_rejectButton = new GridBagConstraints();
		gbc_rejectButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_rejectButton.insets = new Insets(0, 0, 5, 0);
		gbc_rejectButton.gridx = 0;
		gbc_rejectButton.gridy = 1;
		buttonPane.add(rejectButton, gbc_rejectButton);
		
		closeButton = new JButton(Messages.getString("SessionList.Close"));
		closeButton.setEnabled(false);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				terminateSession();
			}
		});
		closeButton.setEnabled(false);
		closeButton.setActionCommand("CLOSE");
		
		GridBagConstraints gbc_closeButton = new GridBagConstraints();
		gbc_closeButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_closeButton.gridx = 0;
		gbc_closeButton.gridy = 2;
		buttonPane.add(closeButton, gbc_closeButton);
		
		detailsScroll = new JScrollPane();
		contentPanel.add(detailsScroll);
		detailsPane = new JTextPane();
		detailsPane.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		detailsPane.setEditable(false);

		// Fixing the preferred size at 0 by 100 makes the details area ask for about 100 pixels of
		// height, leaving the rest of the box to the list.
		detailsPane.setMinimumSize(new Dimension(0, 100));
		detailsPane.setPreferredSize(detailsPane.getMinimumSize());
		detailsScroll.setViewportView(detailsPane);
		
		// Runs after all the buttons exist, since both calls write to them.
		updateComponents();
		updateLocale();
	}

	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);

		FlsDriver comm = FlsDriver.getInstance();
		if (en) {
			// The listener is registered before the replay. A session reported in between may
			// arrive twice, and the contains check in newRassSession drops the duplicate.
			comm.getRass().registerSessionListener(this);
			for (RassSession session : comm.getRass().getSessions())
				newRassSession(this, session);
			// The language may have changed while the locale listener was detached, so the texts
			// are refreshed before it is registered again.
			updateLocale();
			Messages.registerLocaleChanged(this);
		} else {
			// Detaching leaves the current list entries in place, but they get no more state
			// updates until the panel is enabled again.
			comm.getRass().unregisterSessionListener(this);
			Messages.unregisterLocaleChanged(this);
		}
	}

	public void dispose() {
		setEnabled(false);
	}

	private void updateLocale() {
		acceptButton.setText(Messages.getString("SessionList.Accept"));
		rejectButton.setText(Messages.getString("SessionList.Reject"));
		closeButton.setText(Messages.getString("SessionList.Close"));
		titlePanel.setText(Messages.getString("SessionList.Title"));

		// The detail labels are localized, so the shown details are rebuilt as well.
		if (sessionsList.getSelectedValue() != null)
			updateSessionDetails(sessionsList.getSelectedValue());
	}

	private void updateComponents() {
		RassServerSession session = sessionsList.getSelectedValue();

		if (session != null) {
			boolean mine = session.equals(getAcceptedSession());
			// For example, a selected waiting session with nothing accepted yet enables Accept and
			// Reject. Once any session is accepted, Accept stays off for every waiting one. States
			// other than 2 and 3 leave the buttons as they were.
			switch (session.getState().getNumber()) {
				case 2: // Waiting to be accepted
					acceptButton.setEnabled(getAcceptedSession() == null);
					rejectButton.setEnabled(true);
					closeButton.setEnabled(false);
					break;
				case 3: // Active
					acceptButton.setEnabled(false);
					rejectButton.setEnabled(false);
					closeButton.setEnabled(mine);
					break;
			}
			updateSessionDetails(session);
		} else {
			acceptButton.setEnabled(false);
			rejectButton.setEnabled(false);
			closeButton.setEnabled(false);
			clearSessionDetails();
		}
	}

	private void acceptSession() {
		RassServerSession session = sessionsList.getSelectedValue();

		Logger.getInstance().debug(String.format("Accepting %s", session.getId()));
		if (session != null) {
			// The state is checked again because it may have changed since the buttons were last
			// updated.
			if (session.getState().getNumber() == 2) {
				// Set before accept() runs, so the session already counts as this panel's own
				// while the call is in progress; it is reset if accept() reports failure.
				_acceptedSession = session;
				if (!session.accept()) {
					_acceptedSession = null;
					JOptionPane.showMessageDialog(this, Messages.getString("SessionListDialog.UnableAccept"), Messages.getString("RassDialog.RASSError"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		updateComponents();
	}

	private void terminateSession() {
		RassServerSession session = sessionsList.getSelectedValue();

		Logger.getInstance().debug(String.format("Terminating %s", session.getId()));
		if (session != null) {
			// On success only the selection is cleared. The entry itself and _acceptedSession are
			// removed when the state-change callback reports a dropped state.
			if (session.terminate())
				sessionsList.setSelectedIndex(-1);
			else
				JOptionPane.showMessageDialog(this, Messages.getString("SessionListDialog.UnableTerminate"), Messages.getString("RassDialog.RASSError"), JOptionPane.ERROR_MESSAGE);
		}
		// Also runs after a failure, so the buttons match the session's current state.
		updateComponents();
	}

	@Override
	public void newRassSession(Object sender, final RassSession session) {
		if (session instanceof RassServerSession) {
			// This check also absorbs the replay done by setEnabled(true).
			if (model.contains(session)) {
				Logger.getInstance().info(String.format("Session %s already present.", session.getId()));
				return;
			}

			Logger.getInstance().debug(String.format("New session %s", session.getId()));
			final RassServerSession s = (RassServerSession) session;
			try {
				ControlUtilities
						.safeInvokeAndWait(new Runnable() {
							@Override
							public void run() {
								model.addElement(s);
								updateComponents();
							}
						});
			} catch (InvocationTargetException | InterruptedException e) {
				Logger.getInstance().error(e);
			}

		} else
			Logger.getInstance().debug(String.format("Unwanted RassClientSession in SessionListPanel %d", session.getId()));
	}

	@Override
	public void rassSessionStateChanged(Object sender, final RassSession session, flssvc.Messages.rassStatusT.stateT prevStatus) {
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					if (session instanceof RassServerSession) {
						Logger.getInstance().debug(String.format("Session state changed %s", session.getId()));
						final RassServerSession s = (RassServerSession) session;
						switch (session.getState().getNumber()) {
							// States in which the session is dropped from the list
							case 1:
							// The selection is cleared before the removal so that updateComponents
							// runs with nothing selected. Clearing _acceptedSession enables Accept
							// again for other waiting sessions.
							case 4:
							case 5:
							case 6:
							{
								if (session.equals(sessionsList.getSelectedValue()))
									sessionsList.setSelectedIndex(-1);
								model.removeElement(s);
								if(s.equals(_acceptedSession))
									_acceptedSession = null;
								updateComponents();
							}
							break;
						default:
							// Putting the same object back fires a contents change, so the list
							// repaints the cell in its new state colour. A session missing from
							// the model, for example one that arrived while the panel was
							// detached, is ignored.
							int idx = model.indexOf(s);
							if (idx >= 0)
								model.setElementAt(s, idx);
							updateComponents();
							break;
						}
					} else
						Logger.getInstance().debug(String.format("Unwanted RassClientSession in SessionListPanel %d", session.getId()));
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}

	/**
	 * This is an inner class so it can read _acceptedSession to colour the session accepted here.
	 */
	private class RassSessionListRenderer extends DefaultListCellRenderer {
		private static final long	serialVersionUID	= 9208847828708607868L;

		/**
		 * Used as the foreground for waiting sessions.
		 */
		private final Color			YELLOW_GREEN		= new Color(34, 139, 34);

		/**
		 * Shows the customer's company and last name, colored by session state.
		 */
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int idx, boolean isSelected, boolean cellHasFocus) {
			RassServerSession session = (RassServerSession) value;
			RassCustomer customer = session.getCustomer();
			// A session without customer data shows its id.
			Component renderComponent = super.getListCellRendererComponent(list, customer == null ? String.valueOf(session.getId())
					: customer.getCompany() + " [" + customer.getLastName() + "]", idx, isSelected, cellHasFocus);

			// The super call resets the foreground on every call, so no colour carries over when
			// the shared component renders the next cell. Other states keep that default colour.
			switch (session.getState().getNumber()) {
			case 2: // Waiting to be accepted
				renderComponent.setForeground(YELLOW_GREEN);
				break;
			case 3: // Active
				// Orange marks the active session accepted from this panel, and red marks active
				// sessions accepted elsewhere.
				if(session.equals(_acceptedSession))
					renderComponent.setForeground(Color.ORANGE);
				else
					renderComponent.setForeground(Color.RED);
				break;
			}
			return renderComponent;
		}
	}

	@Override
	public void localeChanged(LocaleChangedEvent e) {
		updateLocale();
	}

	/**
	 * updateComponents compares the selection with this value to decide whether Close is enabled.
	 */
	public RassServerSession getAcceptedSession() {
		return _acceptedSession;
	}

	private void clearSessionDetails() {
		detailsPane.setText("");
	}

	private void updateSessionDetails(RassServerSession session) {
		RassCustomer customer = session.getCustomer();

		// A session without customer data shows an empty details pane instead of leftover text.
		if(customer == null) {
			clearSessionDetails();
			return;
		}
		// Builds plain-text lines of the form label, colon, value, with the labels taken from the
		// current bundle: company [country], first name, last name, email, phone / mobile and
		// comment.
		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getString("RassClientDialog.CompanyText"));
		sb.append(": ");
		sb.append(customer.getCompany());
		sb.append(" [");
		sb.append(customer.getCountry());
		sb.append("]\n");
		
		sb.append(Messages.getString("RassDialog.NameText"));
		sb.append(": ");
		sb.append(customer.getFirstName());
		sb.append(", ");
		sb.append(customer.getLastName());
		sb.append("\n");
		
		sb.append(Messages.getString("RassClientDialog.EmailText"));
		sb.append(": ");
		sb.append(customer.getEmail());
		sb.append("\n");
		
		sb.append(Messages.getString("RassClientDialog.PhoneText"));
		sb.append(": ");
		sb.append(customer.getPhone());
		sb.append(" / ");
		sb.append(Messages.getString("RassClientDialog.MobileText"));
		sb.append(": ");
		sb.append(customer.getMobile());
		sb.append("\n");

		sb.append(Messages.getString("RassClientDialog.CommentText"));
		sb.append(": ");
		sb.append(customer.getComment());
		detailsPane.setText(sb.toString());
	}
}
