/*
 * Static hub for help. Components call requestHelp, and every registered listener is notified.
 * getDocument loads an HTML resource for the current language from the classpath and rewrites its
 * resource-path placeholder. Listeners live in a copy-on-write list, so each dispatch walks a
 * snapshot, and a listener may unregister while it is being notified.
 */
package it.renletec.f3xx.components;

import it.renletec.f3xx.Messages;
import it.renletec.log.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Help {
	public static final String DEFAULT = "help/default.html";
	public static String RESOURCE_PREFIX = "help";

	public static interface HelpListener {
		void helpChanging(Object source, String resource);
		void helpRequested(Object source);
	}

	protected static List<HelpListener> hPanels = new CopyOnWriteArrayList<HelpListener>();

	public static void registerHelpListener(HelpListener panel) {
		// Duplicate registrations are ignored, so a listener is notified once per request.
		if (!hPanels.contains(panel)) {
			hPanels.add(panel);
		}
	}

	public static void unregisterHelpListener(HelpListener panel) {
		hPanels.remove(panel);
	}

	public static void requestHelp(Object source, String resource) {
		for (HelpListener hp : hPanels) {
			hp.helpChanging(source, resource);
		}
	}

	public static void requestHelp(Object source) {
		for (HelpListener hp : hPanels) {
			hp.helpRequested(source);
		}
	}

	public static String getDocument(String resource) {
		// With language tag "en" and resource "x.html", the path becomes "help/en/x.html".
		String path = String.format("%s/%s/%s",RESOURCE_PREFIX,Messages.GetLocaleElement().getLanguageTag(), resource);
		InputStream is = Help.class.getClassLoader().getResourceAsStream(path);
		if (is!=null) {
			StringBuffer sb = new StringBuffer();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
				for (int c = br.read(); c != -1; c = br.read()) sb.append((char)c);
				return resourceSubst(sb.toString());
			} catch (Exception e) {
				Logger.getInstance().error(e);
				return "Help text not found";
			}
		} else return "Help text not found";
	}
	
	public static String resourceSubst(String s) {
		String res_path = Help.class.getClassLoader().getResource(RESOURCE_PREFIX).toString();
		return s.replaceAll("\\$\\{RES_PATH\\}", res_path);
	}
}
