/*
 * Starts the main window through its command-line entry point. Bad arguments must print usage on
 * standard error and open no frame. A valid host with nothing listening must still show a window
 * whose title carries the build version.
 */
package it.renletec.f3xx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The usage case runs first, while no window exists yet.
@TestMethodOrder(MethodOrderer.MethodName.class)
class MainWindowStartTest {

	/**
	 * Captures what main writes to System.err and restores the original stream even if main
	 * throws.
	 */
	private static String usageOf(String... args) {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			MainWindow.main(args);
		} finally {
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	void badArgumentsPrintUsageAndOpenNoWindow() throws Exception {
		assertTrue(usageOf("--foo").contains("Usage"));
		assertTrue(usageOf("--host").contains("Usage"));
		// The pause gives a window opened asynchronously time to appear before the frames are
		// counted.
		Thread.sleep(500);
		assertEquals(0, Frame.getFrames().length);
	}

	@Test
	void windowOpensWithVersionInTitle() throws Exception {
		int port;
		// Binds an ephemeral port and closes it at once, giving a port number that is free at that
		// moment.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// No device service listens there: the window opens all the same and keeps trying.
		MainWindow.main(new String[] { "--host", "127.0.0.1:" + port, "--rass", "127.0.0.1:1" });
		JFrame frame = null;
		for (int i = 0; i < 100 && frame == null; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if (f instanceof JFrame && f.isVisible())
					frame = (JFrame) f;
		}
		assertTrue(frame != null, "main window shown");
		Properties p = new Properties();
		p.load(getClass().getResourceAsStream("/build_info.properties"));
		String version = p.getProperty("build.major.number") + "." + p.getProperty("build.minor.number") + "."
				+ p.getProperty("build.stage.number") + "." + p.getProperty("build.progressive.number");
		assertTrue(version.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"), version);
		assertEquals(String.format(Messages.getString("MainWindow.Title"), version), frame.getTitle());
	}
}
