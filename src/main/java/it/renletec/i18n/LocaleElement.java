/*
 * Pairs a locale parsed from a language tag with an optional flag image. A new icon is built on
 * each call, and null is returned when there is no flag.
 */
package it.renletec.i18n;

import java.awt.Image;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * One selectable language: its language-only locale and its flag.
 */
public class LocaleElement {
	private final Locale locale;
	private final Image flag;

	private LocaleElement(Locale locale, Image flag) {
		this.locale = locale;
		this.flag = flag;
	}

	public static LocaleElement fromLangTag(String tag, Image flag) {
		return new LocaleElement(Locale.forLanguageTag(tag), flag);
	}

	public Locale getLocale() {
		return locale;
	}

	public Icon getIcon() {
		return flag == null ? null : new ImageIcon(flag);
	}

	public String getLanguageTag() {
		return locale.toLanguageTag();
	}

	@Override
	public String toString() {
		// Names the language in itself, so de shows as Deutsch whatever locale is active.
		return locale.getDisplayLanguage(locale);
	}
}
