/*
 * Keeps one lazily created instance holding the active ResourceBundle for
 * it.renletec.f3xx.messages, and all access goes through static methods that call getInstance.
 * Only the languages in the Locales array are offered, and any other locale resolves to its first
 * entry, built from the tag en. SetLocale maps the requested locale to a supported one, makes it
 * the JVM default, reloads the bundle and then calls every registered LocaleChangeListener on the
 * calling thread. getString never throws for a missing key and returns a marked key instead.
 */
package it.renletec.f3xx;

import it.renletec.i18n.LocaleChangeListener;
import it.renletec.i18n.LocaleChangedEvent;
import it.renletec.i18n.LocaleElement;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messages {
	private static final String			BUNDLE_NAME			  = "it.renletec.f3xx.messages"; //$NON-NLS-1$

	/**
	 * Created only inside the synchronized getInstance, so concurrent first calls still build one
	 * instance.
	 */
	private static Messages				instance			  = null;
	private ResourceBundle				_resourceBundle;

	/**
	 * Iteration in notifyLocaleChanged works on a snapshot, so a listener may register or
	 * unregister during a notification without a ConcurrentModificationException.
	 */
	private List<LocaleChangeListener>	_localeListener		  = new CopyOnWriteArrayList<>();

	private static final Image us_flag = Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/images/flags/us.gif"));
	private static final Image it_flag = Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/images/flags/it.gif"));
	private static final Image fr_flag = Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/images/flags/fr.gif"));
	private static final Image de_flag = Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/images/flags/de.gif"));
	private static final Image es_flag = Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/images/flags/es.gif"));

	/**
	 * Order matters: index 0 is the fallback that GetLocaleElement returns for any unmatched
	 * locale.
	 */
	public static final LocaleElement[]	Locales		= new LocaleElement[] {
		LocaleElement.fromLangTag("en", us_flag),
			LocaleElement.fromLangTag("it", it_flag),
			LocaleElement.fromLangTag("fr", fr_flag),
			LocaleElement.fromLangTag("de", de_flag),
			LocaleElement.fromLangTag("es", es_flag)
	};

	/**
	 * Singleton accessor.
	 * 
	 * @return Messages instance
	 */
	public static synchronized Messages getInstance() {
		if (instance == null)
			instance = new Messages();
		return instance;
	}

	private Messages() {
		// Only the language is kept, so a default such as it_IT becomes plain it and can equal the
		// locale of the entry built from the tag it.
		String lang = Locale.getDefault().getLanguage();
		Locale defLang = Locale.forLanguageTag(lang);

		_resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, GetLocaleElement(defLang).getLocale());
	}

	/**
	 * Sets the Locale (language)
	 * 
	 * @param locale
	 */
	public static void SetLocale(Locale locale) {
		Messages inst = getInstance();

		// An unsupported locale such as pt falls back to the first entry, so the default locale
		// and the bundle always match a supported language.
		Locale l = GetLocaleElement(locale).getLocale();
		Locale.setDefault(l);
		inst._resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, l);

		// Listeners run after the bundle swap, so getString inside their callbacks already returns
		// the new language.
		notifyLocaleChanged(new LocaleChangedEvent(inst, l));
	}

	static public Locale GetLocale() {
		// ResourceBundle.getLocale reports the bundle actually found, which is the root locale if
		// only the base file exists; GetLocaleElement then falls back to the first entry.
		return getInstance()._resourceBundle.getLocale();
	}

	static public LocaleElement GetLocaleElement() {
		return GetLocaleElement(GetLocale());
	}

	static public LocaleElement GetLocaleElement(Locale lang) {
		for (LocaleElement le : Locales) {
			Locale l = le.getLocale();
			if (l.equals(lang))
				return le;
		}
		// Never returns null, even for a null argument.
		return Locales[0];
	}

	public static String getString(String key) {
		try {
			return getInstance()._resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as Foo.Bar comes back as !Foo.Bar!, which makes untranslated keys
			// visible in the UI.
			return '!' + key + '!';
		}
	}

	/**
	 * Register an object implementing {@link LocaleChangeListener} for
	 * locale changed messages.
	 * 
	 * @param listener
	 */
	public static void registerLocaleChanged(LocaleChangeListener listener) {
		// A listener added twice is notified twice, and one unregister call removes only one of
		// those entries.
		getInstance()._localeListener.add(listener);
	}

	/**
	 * Unregister an object previously registered with
	 * registerLocaleChanged(LocaleChangeListener)
	 * 
	 * @param listener
	 */
	public static void unregisterLocaleChanged(LocaleChangeListener listener) {
		getInstance()._localeListener.remove(listener);
	}

	private static void notifyLocaleChanged(LocaleChangedEvent e) {
		for (LocaleChangeListener listener : getInstance()._localeListener) {
			listener.localeChanged(e);
		}
	}
}
