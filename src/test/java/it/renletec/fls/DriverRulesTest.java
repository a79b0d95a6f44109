package it.renletec.fls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import flssvc.Messages.flsmsgT;
import flssvc.Messages.flsmsgT.msgIdT;
import flssvc.Messages.reportDeviceT;
import it.renletec.StubbedService;
import it.renletec.connector.DevListener;
import it.renletec.connector.MessageFilter;

/** The driver's delivery rules that every job rests on: filters, device reports, waits. */
class DriverRulesTest {
	static StubbedService svc;

	@BeforeAll
	static void start() throws Exception {
		svc = new StubbedService();
	}

	@AfterAll
	static void stop() {
		svc.service.stop();
	}

	@Test
	void everyMatchingFilterGetsTheMessageFromTheDriver() throws Exception {
		List<Object> senders = new CopyOnWriteArrayList<>();
		// The listener records the sender on every call, so two matching filters must leave two
		// entries.
		FlsMessageListener l = (sender, s, m) -> senders.add(sender);
		svc.driver.registerMessageListener(l, FlsMessageFilter.BuildMsgIdFilter(MessageFilter.ANY_SERVICE, msgIdT.reportMeasure));
		svc.driver.registerMessageListener(l, FlsMessageFilter.BuildMsgIdFilter(FlsDriver.DRIVER, 999, msgIdT.reportMeasure));
		// Device 999 on service DRIVER with msgId reportMeasure matches both the any-service
		// filter and the DRIVER/999 filter. The listener is therefore called twice, and the sender
		// it sees must be the driver itself, not the null passed here.
		svc.driver.msgReceived(null, FlsDriver.DRIVER, flsmsgT.newBuilder().setMsgId(msgIdT.reportMeasure).setDevId(999).build());
		StubbedService.waitFor(() -> senders.size() == 2);
		assertSame(svc.driver, senders.get(0));
	}

	@Test
	void aDeviceReportedJustBeforeRegistrationIsAnnouncedOnce() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		// This queued notification blocks until hold is counted down, so the report below and the
		// listener registration are both handled before anything queued behind it is delivered.
		svc.driver.enqueueNotification(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		}, true);
		reportDeviceT report = svc.stub("F330-000101").report(reportDeviceT.eventT.add);
		svc.driver.msgReceived(null, FlsDriver.DRIVER,
				flsmsgT.newBuilder().setMsgId(msgIdT.reportDevice).setDevId(77).setReportDevice(report).build());
		List<Integer> announced = new CopyOnWriteArrayList<>();
		svc.driver.registerDevListener(new DevListener<FlsDevice>() {
			public void newDevice(Object sender, FlsDevice dev) {
				announced.add(dev.getDeviceId());
			}

			public void deviceRemoved(Object sender, FlsDevice dev) {
			}
		});
		hold.countDown();
		StubbedService.waitFor(() -> announced.size() >= 5);
		Thread.sleep(300);
		assertEquals(5, announced.size());
	}

	@Test
	void anInterruptedWaitForTheAckIsHandedOn() {
		// With the interrupt flag already set, the wait for the ack cannot proceed, and the
		// InterruptedException must reach the caller instead of being swallowed.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, () -> svc.driver.sendMessageWithReply(FlsDriver.DRIVER,
				svc.driver.getMessageWithIdBuilder(msgIdT.getConfig).setDevId(999).build(), 1000));
	}
}
