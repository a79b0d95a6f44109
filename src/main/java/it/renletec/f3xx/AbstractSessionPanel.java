package it.renletec.f3xx;

import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.fls.rass.RassClientSession;
import it.renletec.fls.rass.RassSession;
import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleChangedEvent;
import it.renletec.log.Logger;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JPanel;

/** The Class AbstractSessionPanel provides a basic tab panel support for the context button
 * and locale switching, concrete panel for specific devices should extend this class
 */
public abstract class AbstractSessionPanel extends JPanel implements LocaleChangeListener 
{
	private static final long serialVersionUID = 1L;
	private RassSession _session = null;
	private boolean updateHelp = false;
	
	public AbstractSessionPanel()
	{
		this(null);
	}
	/** The constructor
	 * @param session - the rass session
	 */
	public AbstractSessionPanel(RassSession session)
	{
		_session = session;
		// init() and updateLocale() run before _session is assigned? No: _session is set first, so
		// subclasses may read getSession() in init; updateHelp is still false here.
		init();
		updateLocale();
		// Help updates are enabled by default only for client sessions; a null session leaves them
		// off.
		updateHelp = session != null && session instanceof RassClientSession;
		// Registration comes last, so a locale change cannot reach updateLocale() before init()
		// has built the controls.
		Messages.registerLocaleChanged(this);
	}
	
	/**
	 * @return the associated remote assistance session
	 */
	public RassSession getSession()
	{
		return _session;
	}
	
	/* (non-Javadoc)
	 * @see it.renletec.i18n.LocaleChangeListener#localeChanged(it.renletec.i18n.LocaleChangedEvent)
	 */
	@Override
	public final void localeChanged(LocaleChangedEvent evt) {
		// Locale events may arrive off the Swing thread, so the refresh is moved onto it and
		// waited for; failures are only logged.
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
	
	/**
	 * Sets the help update flag
	 *
	 * @param update            if false, the help callback is not called
	 */
	public void setHelpUpdate(boolean update)
	{
		updateHelp = update;
	}
	
	/**
	 * Checks if the help update is enabled
	 *
	 * @return true, if is help update
	 */
	public boolean isHelpUpdate()
	{
		return updateHelp;
	}
	
	/**
	 * The init method
	 */
	protected abstract void init();
	
	/**
	 * Refresh locale related strings
	 */
	protected abstract void updateLocale();

	
    /**
     * Gets the help for current tree node
     *
     */
    public abstract void getHelpForNode();
    
    /**
     * Clean up resources
     */
    public abstract void dispose();
}
