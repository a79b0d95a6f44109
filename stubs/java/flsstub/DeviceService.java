/*
 * Stand-in for the FLS device service and the devices it drives (not the real service): listens on
 * 127.0.0.1, answers the program's requests on service DRIVER (1,1) from its stand-in devices, and
 * relays remote assistance (service RASS (2,2)) to a RASS server.
 *
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" flsstub.DeviceService
 *        [--port 62208] [--device MODEL:SERIAL:HWVER:SWVER[:HWCFG|CODE]]... [--write-protect SERIAL]
 *        [--velocity M_PER_S]
 */
package flsstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import flssvc.Messages.configT;
import flssvc.Messages.flsmsgT;
import flssvc.Messages.flsmsgT.msgIdT;
import flssvc.Messages.hwCfgT;
import flssvc.Messages.replyT;
import flssvc.Messages.reportDeviceT;
import flssvc.Messages.reportDeviceT.modelT;
import flssvc.Messages.rassStatusT;
import flssvc.Messages.rassT;

public class DeviceService {
	public final Map<Integer, Device> devices = new LinkedHashMap<>();
	private final ServerSocket server;
	private final List<Client> clients = new CopyOnWriteArrayList<>();

	public DeviceService(int port, List<Device> devs) throws IOException {
		int id = 1;
		for (Device d : devs)
			devices.put(id++, d);
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public DeviceService start() {
		Link.accept(server, link -> {
			Client c = new Client(link);
			clients.add(c);
			new Thread(c, "stub-client").start();
		});
		return this;
	}

	public void stop() {
		List<Link> links = new ArrayList<>();
		for (Client c : clients)
			links.add(c.link);
		Link.stop(server, links);
	}

	public static flsmsgT ack(flsmsgT req, boolean ok) {
		return flsmsgT.newBuilder().setMsgId(msgIdT.ack).setDevId(req.getDevId()).setIvkId(req.getIvkId())
				.setReply(replyT.newBuilder().setAck(ok ? replyT.ackT.ok : replyT.ackT.failed)).build();
	}

	private static flsmsgT.Builder report(flsmsgT req, msgIdT id) {
		return flsmsgT.newBuilder().setMsgId(id).setDevId(req.getDevId());
	}

	/**
	 * Runs a request on the addressed device. Gives the ack first and the reports after it; a
	 * report in the second list goes out only after a short delay (the firmware CRC).
	 */
	public List<flsmsgT> handleDevice(flsmsgT req, List<flsmsgT> later) {
		List<flsmsgT> out = new ArrayList<>();
		Device dev = devices.get(req.getDevId());
		boolean ok = dev != null;
		F3xxDevice f3 = dev instanceof F3xxDevice ? (F3xxDevice) dev : null;
		MBootDevice mb = dev instanceof MBootDevice ? (MBootDevice) dev : null;
		flsmsgT rep = null;
		switch (req.getMsgId()) {
		case getConfig:
			if (ok = f3 != null)
				rep = report(req, msgIdT.reportConfig).setConfig(configT.newBuilder().setF3Xx(f3.getConfig())).build();
			break;
		case setConfig:
			ok = f3 != null && req.getConfig().hasF3Xx()
					&& f3.setConfig(req.getConfig().getF3Xx(), req.getConfig().getPersistent());
			break;
		case command:
			if (ok = f3 != null) {
				switch (req.getCmd().getCmd()) {
				case cfgReset:
					f3.factoryReset();
					break;
				case hwReset:
					f3.reload();
					break;
				default:
					break;
				}
			}
			break;
		case getMeasure:
			if (ok = f3 != null)
				rep = report(req, msgIdT.reportMeasure).setMeasure(f3.measure()).build();
			break;
		case getBootAppData:
			if (ok = mb != null)
				rep = report(req, msgIdT.reportBootAppData).setBootAppData(mb.getBoot()).build();
			break;
		case setBootAppData:
			if (ok = mb != null)
				mb.setBoot(req.getBootAppData());
			break;
		case eraseFirmware:
			ok = mb != null && mb.erase(req.getBootAppData().getOffset(), req.getBootAppData().getLen());
			break;
		case writeFirmware:
			ok = mb != null && mb.write(req.getFwData().getOffset(), req.getFwData().getData().toByteArray());
			break;
		case getFirmwareCRC:
			Integer crc = mb == null ? null : mb.crc(req.getBootAppData().getOffset(), req.getBootAppData().getLen());
			if (ok = crc != null)
				later.add(report(req, msgIdT.reportFirmwareCRC)
						.setBootAppData(flssvc.Messages.bootAppDataT.newBuilder().setCrc32(crc)).build());
			break;
		default:
			ok = false;
		}
		out.add(ack(req, ok));
		if (rep != null)
			out.add(rep);
		return out;
	}

	/** Device ids of the customer's devices as the operator's program sees them: this much higher. */
	public static final int REMOTE = 1000;

	private static boolean isRequest(flsmsgT m) {
		switch (m.getMsgId()) {
		case ack:
		case reportDevice:
		case reportMeasure:
		case reportConfig:
		case reportBootAppData:
		case reportFirmwareCRC:
		case rassMsg:
			return false;
		default:
			return true;
		}
	}

	/** Answers a request on the given link and service: device reports after a registration, else the device's replies. */
	private void answer(Link to, int svc, flsmsgT req) {
		if (req.getMsgId() == msgIdT.registerForDeviceNotif) {
			to.send(svc, ack(req, true));
			for (Map.Entry<Integer, Device> e : devices.entrySet())
				to.send(svc, flsmsgT.newBuilder().setMsgId(msgIdT.reportDevice).setDevId(e.getKey())
						.setReportDevice(e.getValue().report(reportDeviceT.eventT.add)).build());
			return;
		}
		List<flsmsgT> later = new ArrayList<>();
		if (req.getMsgId() != msgIdT.getMeasure)
			System.out.println(req.getMsgId() + " dev " + req.getDevId() + (svc == Link.RASS ? " (remote) " : " ")
					+ com.google.protobuf.TextFormat.shortDebugString(req.hasConfig() ? req.getConfig() : req.getCmd()));
		for (flsmsgT m : handleDevice(req, later))
			to.send(svc, m);
		if (!later.isEmpty())
			new Thread(() -> {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
				for (flsmsgT m : later)
					to.send(svc, m);
			}).start();
	}

	/** One connected program, and its link to a RASS server while it asks for or offers assistance. */
	class Client implements Runnable {
		final Link link;
		volatile Link rass;

		Client(Link link) {
			this.link = link;
		}

		@Override
		public void run() {
			try {
				while (true) {
					Link.Frame f = link.read();
					if (f.svc == Link.DRIVER)
						answer(link, Link.DRIVER, f.msg);
					else if (f.svc == Link.RASS)
						toRass(f.msg);
				}
			} catch (IOException e) {
				link.close();
				clients.remove(this);
				Link r = rass;
				rass = null;
				if (r != null)
					r.close();
			}
		}

		/** The program's RASS traffic: a request or offer connects to the server it names, the rest follows it. */
		private void toRass(flsmsgT m) {
			if (m.getMsgId() == msgIdT.rassMsg
					&& (m.getRass().getId() == rassT.msgIdT.request || m.getRass().getId() == rassT.msgIdT.offer)) {
				boolean req = m.getRass().getId() == rassT.msgIdT.request;
				String host = req ? m.getRass().getRreq().getServerAddr() : m.getRass().getRoffer().getServerAddr();
				int port = req ? m.getRass().getRreq().getServerPort() : m.getRass().getRoffer().getServerPort();
				Link old = rass;
				rass = null;
				if (old != null)
					old.close();
				try {
					Link l = new Link(new Socket(host, port));
					rass = l;
					new Thread(() -> fromRass(l), "stub-rass").start();
				} catch (IOException e) {
					link.send(Link.RASS, ack(m, false));
					return;
				}
			}
			Link l = rass;
			flsmsgT out = m.getMsgId() != msgIdT.rassMsg && m.getDevId() > 0
					? m.toBuilder().setDevId(m.getDevId() - REMOTE).build() : m;
			if (l == null || !l.send(Link.RASS, out))
				link.send(Link.RASS, ack(m, false));
		}

		/** What the server sends: RASS messages and device answers go to the program, device requests to the devices. */
		private void fromRass(Link l) {
			try {
				while (true) {
					flsmsgT m = l.read().msg;
					if (m.getMsgId() == msgIdT.rassMsg)
						link.send(Link.RASS, m);
					else if (isRequest(m)) {
						answer(l, Link.RASS, m);
						if (m.getMsgId() == msgIdT.setConfig || m.getMsgId() == msgIdT.command)
							for (Client c : clients)
								answer(c.link, Link.DRIVER, flsmsgT.newBuilder().setMsgId(msgIdT.getConfig)
										.setDevId(m.getDevId()).build());
					} else
						link.send(Link.RASS, m.getDevId() > 0 ? m.toBuilder().setDevId(m.getDevId() + REMOTE).build() : m);
				}
			} catch (IOException e) {
				l.close();
				if (rass == l) {
					rass = null;
					link.send(Link.RASS, flsmsgT.newBuilder().setMsgId(msgIdT.rassMsg).setRass(rassT.newBuilder()
							.setId(rassT.msgIdT.status).setSessionId(-1)
							.setRstatus(rassStatusT.newBuilder().setStatus(rassStatusT.stateT.network_error))).build());
				}
			}
		}
	}

	/** MODEL:SERIAL:HWVER:SWVER[:HWCFG for F360/F663, or firmware code for MBOOT]. */
	public static Device parseDevice(String spec) {
		String[] p = spec.split(":");
		modelT model = modelT.valueOf(p[0]);
		String extra = p.length > 4 ? p[4] : null;
		if (model == modelT.MBOOT)
			return new MBootDevice(p[1], p[2], p[3], extra == null ? "F900" : extra);
		return new F3xxDevice(model, p[1], p[2], p[3], extra == null ? hwCfgT.D_MAX : hwCfgT.valueOf(extra));
	}

	public static List<Device> defaultDevices() {
		List<Device> l = new ArrayList<>();
		for (String s : new String[] { "F330:F330-000101:3:12", "F360:F360-000202:2:14", "F663:F663-000303:1:10",
				"MBOOT:MB-000404:1:01:F900" })
			l.add(parseDevice(s));
		return l;
	}

	public static void main(String[] args) throws IOException {
		int port = 62208;
		List<Device> devs = new ArrayList<>();
		List<String> protect = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port":
				port = Integer.parseInt(args[++i]);
				break;
			case "--device":
				devs.add(parseDevice(args[++i]));
				break;
			case "--write-protect":
				protect.add(args[++i]);
				break;
			case "--velocity":
				F3xxDevice.velocity = Double.parseDouble(args[++i]);
				break;
			default:
				System.err.println("Usage: [--port N] [--device MODEL:SERIAL:HWVER:SWVER[:HWCFG|CODE]]... "
						+ "[--write-protect SERIAL] [--velocity M_PER_S]");
				System.exit(2);
			}
		}
		if (devs.isEmpty())
			devs = defaultDevices();
		for (Device d : devs)
			d.writeProtected = protect.contains(d.serial);
		DeviceService s = new DeviceService(port, devs).start();
		System.out.println("Device service stand-in on 127.0.0.1:" + s.getPort() + " with " + s.devices.size() + " devices");
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			s.stop();
		}
	}
}
