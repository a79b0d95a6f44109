/*
 * Runs as a standalone operator process. It points the driver's RASS port at the first argument,
 * starts a stub service holding one F330, sets the operator login and switches the Rass to server
 * mode. It then reads commands from standard input and prints one tagged line per event or result
 * (MODE, NEW, STATE, CHAT, ACCEPT and so on), so another process can drive it and read the outcome
 * from its output.
 */
package it.renletec;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import flsstub.DeviceService;
import flssvc.Messages;
import flssvc.Messages.flowUnitT;
import it.renletec.f3xx.F3xxConfig;
import it.renletec.f3xx.F3xxDataField;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.Rass.RassMode;
import it.renletec.fls.rass.RassOperator;
import it.renletec.fls.rass.RassServerSession;
import it.renletec.fls.rass.RassSession;
import it.renletec.fls.rass.RassSessionListener;

/**
 * The operator side of the RASS tests, in a process of its own (FlsDriver is one per program):
 * its own device service stand-in and driver, the program's Rass in SERVER mode, driven by lines
 * on standard input. It prints what the operator sees.
 */
public class OperatorPeer {
	/**
	 * Set by the session listener when a customer session arrives. The accept, terminate and chat
	 * commands dereference it, so one of them sent before a session arrives fails.
	 */
	static RassServerSession session;

	public static void main(String[] args) throws Exception {
		// Set before the stub service creates and starts the driver instance.
		FlsDriver.SetRassPort(Integer.parseInt(args[0]));
		StubbedService svc = new StubbedService(java.util.List.of(DeviceService.parseDevice("F330:OP-1:3:12")));
		FlsDriver drv = svc.driver;
		RassOperator op = new RassOperator();
		op.setLogin("op1");
		drv.getRass().setOperator(op);
		drv.getRass().registerModeListener((s, mode, old) -> System.out.println("MODE " + mode));
		drv.getRass().registerSessionListener(new RassSessionListener() {
			public void newRassSession(Object sender, RassSession s) {
				session = (RassServerSession) s;
				s.registerChatListener((o, txt) -> System.out.println("CHAT " + txt));
				System.out.println("NEW " + session.getCustomer().getCompany());
			}

			public void rassSessionStateChanged(Object sender, RassSession s, Messages.rassStatusT.stateT prev) {
				System.out.println("STATE " + s.getState());
			}
		});
		System.out.println("SERVER " + drv.getRass().switchMode(RassMode.SERVER));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Loops until standard input closes. Each line is split only at its first space, so "chat
		// hello there" gives w[0] "chat" and w[1] "hello there".
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.split(" ", 2);
			switch (w[0]) {
			case "accept":
				System.out.println("ACCEPT " + session.accept());
				break;
			case "terminate":
				System.out.println("TERMINATE " + session.terminate());
				break;
			case "chat":
				System.out.println("SENT " + session.sendChat(w[1]));
				break;
			case "devices":
				// As the program does when its accepted session opens.
				drv.sendMessageWithReply(FlsDriver.RASS,
						drv.getMessageWithIdBuilder(Messages.flsmsgT.msgIdT.registerForDeviceNotif).build(), 2000L);
				// The local stub holds one device, so more than one means devices reached through
				// RASS have arrived. The extra 300 ms lets further notifications land before the
				// RASS devices are listed.
				StubbedService.waitFor(() -> drv.getDevices().size() > 1);
				Thread.sleep(300);
				for (FlsDevice d : drv.getDevices())
					if (d.getService().equals(FlsDriver.RASS))
						System.out.println("REMOTE " + d.getDeviceId() + " " + d.getSerial());
				break;
			case "flowunit":
				F3xxConfig cfg = svc.config(w[1]);
				cfg.setNewFieldValue(F3xxDataField.FLOW_UNIT, flowUnitT.m3_h);
				System.out.println("SET " + cfg.downloadToDevice(false));
				break;
			default:
				System.out.println("? " + line);
			}
		}
		// Exits the whole JVM once input ends, which also ends the driver and the stub service.
		System.exit(0);
	}
}
