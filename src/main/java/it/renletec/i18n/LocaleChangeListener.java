package it.renletec.i18n;

/**
 * Locale change event listener
 * 
 */
public interface LocaleChangeListener {
    /**
     * Fire this method when Locale has been changed
     * 
     * @param event
     */
	public void localeChanged(LocaleChangedEvent event);
}
