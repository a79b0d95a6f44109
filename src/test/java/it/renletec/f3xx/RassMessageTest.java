/*
 * Starts a stub assistance server and a stub device service and runs the main window against both.
 * Once the driver is in local mode with all four default devices, it switches to client mode with
 * an empty customer. It passes when a visible dialog shows the unavailable-service text.
 */
package it.renletec.f3xx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

import flsstub.DeviceService;
import flsstub.RassServer;
import it.renletec.StubbedService;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.Rass.RassMode;
import it.renletec.fls.rass.RassCustomer;

/** The main window tells an unavailable assistance service apart from a normal end. */
class RassMessageTest {

	/**
	 * Searches the component tree depth first for a text pane whose text contains the given
	 * string.
	 */
	private static boolean shows(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextPane && ((JTextPane) k).getText().contains(text))
				return true;
			if (k instanceof Container && shows((Container) k, text))
				return true;
		}
		return false;
	}

	@Test
	void unavailableServiceShowsItsOwnText() throws Exception {
		RassServer server = new RassServer(0).start();
		DeviceService service = new DeviceService(0, DeviceService.defaultDevices()).start();
		MainWindow.main(new String[] { "--host", "127.0.0.1:" + service.getPort(), "--rass", "127.0.0.1:" + server.getPort() });
		FlsDriver drv = FlsDriver.getInstance();
		// Switching only after local mode is reached and all default devices are listed makes the
		// client request start from a fully started application.
		StubbedService.waitFor(() -> drv.getRass().getMode() == RassMode.LOCAL && drv.getDevices().size() == 4);
		drv.getRass().setCustomer(new RassCustomer());
		// No operator is online: the server reports the service unavailable.
		assertTrue(drv.getRass().switchMode(RassMode.CLIENT));
		StubbedService.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && shows((JDialog) w, "not available"))
					return true;
			return false;
		});
		server.stop();
		service.stop();
	}
}
