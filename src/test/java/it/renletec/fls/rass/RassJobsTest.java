/*
 * The tests run in method-name order and share one server, one operator process and one Rass, so
 * each starts in whatever mode the previous test left. d_ stops the server and must come last.
 * Commands reach the operator as text lines on its standard input. A reader thread collects the
 * operator's output lines into fromOperator, which the helpers clear and then poll for an expected
 * prefix.
 */
package it.renletec.fls.rass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import flsstub.F3xxDevice;
import flsstub.RassServer;
import flssvc.Messages.flowUnitT;
import flssvc.Messages.rassStatusT.stateT;
import it.renletec.OperatorPeer;
import it.renletec.StubbedService;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.Rass.RassMode;

/**
 * Remote assistance: this JVM is the customer (its device service stand-in, driver and Rass), an
 * OperatorPeer process is the operator, and a RASS server stand-in joins them. The last test stops
 * the server.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RassJobsTest {
	static RassServer server;
	static StubbedService svc;
	static Process operator;
	static PrintWriter toOperator;
	static final List<String> fromOperator = new CopyOnWriteArrayList<>();
	static final List<String> chats = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		server = new RassServer(0).start();
		// The RASS server's port is handed to the driver class before StubbedService creates the
		// driver.
		FlsDriver.SetRassPort(server.getPort());
		svc = new StubbedService();
		// Starts the operator in its own JVM with the same java binary and classpath, passing the
		// server port. Standard error is merged into standard output so the reader thread collects
		// it too.
		operator = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), OperatorPeer.class.getName(), String.valueOf(server.getPort()))
				.redirectErrorStream(true).start();
		toOperator = new PrintWriter(operator.getOutputStream(), true);
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(operator.getInputStream()))) {
				for (String l; (l = r.readLine()) != null;)
					fromOperator.add(l);
			} catch (Exception e) {
				// process gone
			}
		});
		// Daemon, so the reader blocked on the process output does not hold the JVM open. It ends
		// when that output closes.
		t.setDaemon(true);
		t.start();
		// No test may send the operator commands before its SERVER true line has arrived.
		StubbedService.waitFor(() -> fromOperator.contains("SERVER true"));
	}

	@AfterAll
	static void stop() {
		operator.destroy();
		server.stop();
		svc.service.stop();
	}

	static void operator(String command, String expect) throws Exception {
		// Cleared before sending, so a stale line with the same prefix cannot satisfy the wait.
		// The expected prefix is the operator's answer to the command, for example ACCEPT true
		// after accept.
		fromOperator.clear();
		toOperator.println(command);
		StubbedService.waitFor(() -> fromOperator.stream().anyMatch(l -> l.startsWith(expect)));
	}

	static Rass rass() {
		return svc.driver.getRass();
	}

	static RassSession request() throws Exception {
		// Returns to LOCAL first, because a previous test may have left Rass in CLIENT or FAIL.
		if (rass().getMode() != RassMode.LOCAL)
			assertTrue(rass().switchMode(RassMode.LOCAL));
		RassCustomer c = new RassCustomer();
		c.setCompany("Acme");
		c.setLastName("Bianchi");
		rass().setCustomer(c);
		// Cleared so that the NEW Acme awaited below belongs to this request, not to an earlier
		// one.
		fromOperator.clear();
		assertTrue(rass().switchMode(RassMode.CLIENT));
		StubbedService.waitFor(() -> rass().getSessions().size() == 1);
		RassSession s = rass().getSessions().iterator().next();
		StubbedService.waitFor(() -> fromOperator.contains("NEW Acme"));
		return s;
	}

	@Test
	void a_acceptedSessionCarriesChatAndRemoteDeviceWork() throws Exception {
		RassSession s = request();
		// The session stays pending until the operator accepts it.
		assertEquals(stateT.pending, s.getState());
		s.registerChatListener((o, txt) -> chats.add(txt));
		operator("accept", "ACCEPT true");
		StubbedService.waitFor(() -> s.getState() == stateT.open);
		assertEquals("op1", s.getOperatorName());

		operator("chat hello from op1", "SENT true");
		StubbedService.waitFor(() -> chats.contains("hello from op1"));
		fromOperator.clear();
		assertTrue(s.sendChat("hi from Acme"));
		StubbedService.waitFor(() -> fromOperator.contains("CHAT hi from Acme"));

		operator("devices", "REMOTE");
		Thread.sleep(300);
		// The operator sees the customer's devices with ids raised by DeviceService.REMOTE, so
		// F360-000202 must appear as 1000 plus a single-digit id. The pause above lets all REMOTE
		// lines arrive before matching.
		assertTrue(fromOperator.stream().anyMatch(l -> l.matches("REMOTE 100\\d F360-000202")), fromOperator.toString());
		operator("flowunit F360-000202", "SET true");
		assertEquals(flowUnitT.m3_h, ((F3xxDevice) svc.stub("F360-000202")).getConfig().getFlowUnit());

		operator("terminate", "TERMINATE true");
		StubbedService.waitFor(() -> s.getState() == stateT.done && rass().getSessions().isEmpty());
	}

	@Test
	void b_rejectedRequestIsRefused() throws Exception {
		RassSession s = request();
		// Terminating while the request is still pending ends it as refused, unlike the customer
		// ending its own pending request in c_, which ends as done.
		operator("terminate", "TERMINATE true");
		StubbedService.waitFor(() -> s.getState() == stateT.refused);
	}

	@Test
	void c_customerEndsItsPendingRequest() throws Exception {
		RassSession s = request();
		assertTrue(s.terminate());
		StubbedService.waitFor(() -> s.getState() == stateT.done);
		StubbedService.waitFor(() -> fromOperator.contains("STATE done"));
	}

	@Test
	void d_lostServerFailsBothSidesAndNoServerRefusesTheRequest() throws Exception {
		request();
		server.stop();
		// Losing the server puts both sides in FAIL. From FAIL, LOCAL is allowed, but a new CLIENT
		// request with no server returns false and leaves the mode at LOCAL.
		StubbedService.waitFor(() -> rass().getMode() == RassMode.FAIL);
		StubbedService.waitFor(() -> fromOperator.contains("MODE FAIL"));
		assertTrue(rass().switchMode(RassMode.LOCAL));
		assertFalse(rass().switchMode(RassMode.CLIENT));
		assertEquals(RassMode.LOCAL, rass().getMode());
	}
}
