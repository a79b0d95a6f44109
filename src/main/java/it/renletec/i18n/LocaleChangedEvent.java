package it.renletec.i18n;

import java.util.EventObject;
import java.util.Locale;

/**
 * Tells the LocaleChangeListeners which locale is now in force.
 */
public class LocaleChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Final, so every receiver of one event sees the same locale.
	 */
	private final Locale locale;

	public LocaleChangedEvent(Object source, Locale locale) {
		super(source);
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}
}
