package it.renletec.fls.rass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import flsstub.RassServer;
import flssvc.Messages;
import flssvc.Messages.rassStatusT.stateT;
import it.renletec.StubbedService;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.Rass.RassMode;

/** The session state rules of Rass: which states end a session, which switch the mode to FAIL. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RassRulesTest {
	static RassServer server;
	static StubbedService svc;
	static final List<String> changes = new CopyOnWriteArrayList<>();
	static final List<Object> senders = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		server = new RassServer(0).start();
		FlsDriver.SetRassPort(server.getPort());
		svc = new StubbedService();
		rass().registerSessionListener(new RassSessionListener() {
			public void newRassSession(Object sender, RassSession s) {
			}

			public void rassSessionStateChanged(Object sender, RassSession s, stateT prev) {
				senders.add(sender);
				// Entries read like "12 open" or "-1 service_unavail", and the tests wait for
				// these exact strings.
				changes.add(s.getId() + " " + s.getState());
			}
		});
	}

	@AfterAll
	static void stop() {
		server.stop();
		svc.service.stop();
	}

	static Rass rass() {
		return svc.driver.getRass();
	}

	/** A status as the service passes it on, handed to Rass as the driver does. */
	static void status(int sid, stateT state) {
		// Each status carries a request with company C plus the session id, for example C10. In
		// b_, a pending status alone must create the server session.
		Messages.rassT.Builder r = Messages.rassT.newBuilder().setId(Messages.rassT.msgIdT.status).setSessionId(sid)
				.setRstatus(Messages.rassStatusT.newBuilder().setStatus(state))
				.setRreq(Messages.rassRequestT.newBuilder().setCompany("C" + sid));
		rass().msgReceived(null, FlsDriver.RASS,
				Messages.flsmsgT.newBuilder().setMsgId(Messages.flsmsgT.msgIdT.rassMsg).setRass(r).build());
	}

	@Test
	void a_unavailableServiceIsReportedToTheCustomerWithoutFailing() throws Exception {
		RassCustomer c = new RassCustomer();
		c.setCompany("Acme");
		rass().setCustomer(c);
		assertTrue(rass().switchMode(RassMode.LOCAL));
		// No operator is online: the server answers with a broadcast service_unavail.
		assertTrue(rass().switchMode(RassMode.CLIENT));
		// The service_unavail broadcast carries session id -1. Rass reports it through the
		// listener but stays in CLIENT and opens no session.
		StubbedService.waitFor(() -> changes.contains("-1 service_unavail"));
		assertEquals(RassMode.CLIENT, rass().getMode());
		assertTrue(rass().getSessions().isEmpty());
		assertTrue(rass().switchMode(RassMode.LOCAL));
	}

	@Test
	void b_terminalStatesEndSessionsAndOthersKeepThem() throws Exception {
		RassOperator op = new RassOperator();
		op.setLogin("op");
		rass().setOperator(op);
		assertTrue(rass().switchMode(RassMode.SERVER));
		// A message without a session id is passed over, and the next one is still handled.
		rass().msgReceived(null, FlsDriver.RASS, Messages.flsmsgT.newBuilder().setMsgId(Messages.flsmsgT.msgIdT.rassMsg)
				.setRass(Messages.rassT.newBuilder().setId(Messages.rassT.msgIdT.chat)).build());
		// Each terminal state gets its own session id from 10 upward, so one round's changes
		// cannot satisfy the next round's waits.
		stateT[] terminal = { stateT.done, stateT.refused, stateT.network_error, stateT.service_unavail };
		for (int i = 0; i < terminal.length; i++) {
			int sid = 10 + i;
			status(sid, stateT.pending);
			StubbedService.waitFor(() -> rass().getSession(sid) != null);
			// An open status keeps the session. Only the terminal status that follows must remove
			// it.
			status(sid, stateT.open);
			StubbedService.waitFor(() -> changes.contains(sid + " open"));
			assertTrue(rass().getSession(sid) != null);
			assertTrue(rass().getSession(sid) instanceof RassServerSession);
			status(sid, terminal[i]);
			StubbedService.waitFor(() -> rass().getSession(sid) == null);
		}
		assertEquals(RassMode.SERVER, rass().getMode());
		// The listener's sender is Rass itself, not the driver or the null passed as source.
		assertSame(rass(), senders.get(0));
	}

	@Test
	void c_brokenServiceOrNetworkSwitchesToFail() throws Exception {
		// In SERVER mode, a session-less service_unavail switches to FAIL, unlike in CLIENT mode
		// in a_.
		status(-1, stateT.service_unavail);
		StubbedService.waitFor(() -> rass().getMode() == RassMode.FAIL);
		assertTrue(rass().switchMode(RassMode.SERVER));
		status(-1, stateT.pending);
		// A -1 pending must not change the mode. There is nothing to await, so a fixed pause
		// stands in before the check. A -1 network_error then switches to FAIL again.
		Thread.sleep(300);
		assertEquals(RassMode.SERVER, rass().getMode());
		status(-1, stateT.network_error);
		StubbedService.waitFor(() -> rass().getMode() == RassMode.FAIL);
	}
}
