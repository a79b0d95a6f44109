/*
 * Checks that every selectable language has all message keys and all help pages. It also checks
 * that the default locale picks the start language and that switching language relabels a running
 * main window and its help. Methods run in name order, which the a_ prefix relies on.
 */
package it.renletec.f3xx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import flsstub.DeviceService;
import it.renletec.StubbedService;
import it.renletec.f3xx.components.Help;
import it.renletec.i18n.LocaleElement;

/** Languages and help pages. The default-locale case runs first, before the messages are loaded. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class LanguageTest {
	/** Every help page the tree can ask for, operator mode included. */
	static final String[] PAGES = { "MainPanel", "F330", "F360", "F660", "MBoot" };
	static final String[] PANELS = { "SETTINGS", "CALIBRATION", "OUTPUT_MA", "OUTPUT_DIG", "SIMULATION", "VIEW_DATA",
			"DOWNLOAD_DATA", "FACTORY_CALIBRATION" };

	/**
	 * Lists the fixed pages plus one per device prefix and panel: 5 + 2 × 8 = 21 names, such as
	 * F330_SETTINGS.
	 */
	static List<String> pages() {
		List<String> l = new ArrayList<>(List.of(PAGES));
		for (String dev : new String[] { "F330_", "F360_" })
			for (String p : PANELS)
				l.add(dev + p);
		return l;
	}

	@Test
	void a_theDefaultLocaleChoosesTheStartLanguage() {
		// Changes the JVM-wide default locale, which later tests in the same JVM also see.
		Locale.setDefault(Locale.GERMANY);
		assertEquals("de", Messages.GetLocaleElement().getLanguageTag());
		assertEquals(ResourceBundle.getBundle("it.renletec.f3xx.messages", Locale.GERMAN).getString("MainPanel.Name"),
				Messages.getString("MainPanel.Name"));
	}

	@Test
	void everyLanguageHasEveryKeyAndEveryHelpPage() {
		ResourceBundle en = ResourceBundle.getBundle("it.renletec.f3xx.messages", Locale.ROOT);
		for (LocaleElement le : Messages.Locales) {
			ResourceBundle b = ResourceBundle.getBundle("it.renletec.f3xx.messages", le.getLocale());
			// English is served by the root bundle, so only the other languages must resolve to a
			// bundle of their own locale.
			if (!le.getLanguageTag().equals("en"))
				assertEquals(le.getLocale(), b.getLocale(), "own bundle for " + le);
			for (String k : en.keySet())
				assertTrue(b.containsKey(k) && !b.getString(k).isEmpty() || en.getString(k).isEmpty(), le + " " + k);
			for (String p : pages())
				assertTrue(getClass().getClassLoader().getResource("help/" + le.getLanguageTag() + "/" + p + ".html") != null,
						le + " help " + p);
		}
	}

	@Test
	void choosingALanguageRelabelsTheWindowAndTheHelp() throws Exception {
		DeviceService service = new DeviceService(0, DeviceService.defaultDevices()).start();
		// Starts the application's main against a fresh stub service, then polls until a visible
		// JFrame exists.
		MainWindow.main(new String[] { "--host", "127.0.0.1:" + service.getPort(), "--rass", "127.0.0.1:1" });
		JFrame[] frame = new JFrame[1];
		StubbedService.waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof JFrame && f.isVisible())
					frame[0] = (JFrame) f;
			return frame[0] != null;
		});
		for (String tag : new String[] { "it", "de", "fr", "es", "en" }) {
			Messages.SetLocale(Locale.forLanguageTag(tag));
			ResourceBundle b = ResourceBundle.getBundle("it.renletec.f3xx.messages", Locale.forLanguageTag(tag));
			// The title changes asynchronously, so the test waits for the title formatted in the
			// chosen language. The help page must then carry that language's settings title as its
			// heading.
			StubbedService.waitFor(() -> frame[0].getTitle().equals(String.format(b.getString("MainWindow.Title"), MainWindow.getVersion())));
			assertEquals(tag, Messages.GetLocaleElement().getLanguageTag());
			String page = Help.getDocument("F330_SETTINGS.html");
			assertTrue(page.contains("<h2>" + b.getString("Settings.Title") + "</h2>"), tag + ": " + page);
		}
		service.stop();
	}
}
