package it.renletec.fls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import flsstub.DeviceService;
import it.renletec.StubbedService;

class ServiceRestartTest {

	@Test
	void devicesGoWithTheServiceAndComeBackWithIt() throws Exception {
		StubbedService svc = new StubbedService();
		assertEquals(4, svc.driver.getDevices().size());
		svc.service.stop();
		StubbedService.waitFor(() -> svc.driver.getDevices().isEmpty());
		// The new service on the same port is enough: the driver reconnects by itself and finds
		// the four devices again.
		DeviceService again = new DeviceService(svc.service.getPort(), DeviceService.defaultDevices()).start();
		StubbedService.waitFor(() -> svc.driver.getDevices().size() == 4);
		again.stop();
	}
}
