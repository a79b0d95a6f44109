/*
 * Stand-in for the remote assistance (RASS) server (not the real one): listens on 127.0.0.1, keeps
 * the customers' requests and the operators' offers, gives each request a session, sends the
 * session states, relays chat and, for an open session, the device traffic between the operator's
 * and the customer's device service.
 *
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" flsstub.RassServer [--port 62293]
 */
package flsstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import flssvc.Messages.flsmsgT;
import flssvc.Messages.flsmsgT.msgIdT;
import flssvc.Messages.rassRequestT;
import flssvc.Messages.rassStatusT;
import flssvc.Messages.rassStatusT.stateT;
import flssvc.Messages.rassT;

public class RassServer {
	/** A device service connected on behalf of a customer or an operator. */
	static class Peer {
		final Link link;
		String nick; // set by an offer: an operator

		Peer(Link link) {
			this.link = link;
		}
	}

	static class Session {
		final int id;
		final Peer customer;
		final rassRequestT request;
		Peer operator;
		stateT state = stateT.pending;

		Session(int id, Peer customer, rassRequestT request) {
			this.id = id;
			this.customer = customer;
			this.request = request;
		}
	}

	private final ServerSocket server;
	private final List<Peer> peers = new CopyOnWriteArrayList<>();
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	private int nextId = 1;

	public RassServer(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public RassServer start() {
		Link.accept(server, link -> {
			Peer p = new Peer(link);
			peers.add(p);
			new Thread(() -> serve(p), "rass-peer").start();
		});
		return this;
	}

	public void stop() {
		List<Link> links = new ArrayList<>();
		for (Peer p : peers)
			links.add(p.link);
		Link.stop(server, links);
	}

	private static flsmsgT status(int sid, stateT state, String nick, rassRequestT rreq) {
		rassStatusT.Builder st = rassStatusT.newBuilder().setStatus(state);
		if (nick != null)
			st.setNick(nick);
		rassT.Builder r = rassT.newBuilder().setId(rassT.msgIdT.status).setSessionId(sid).setRstatus(st);
		if (rreq != null)
			r.setRreq(rreq);
		return flsmsgT.newBuilder().setMsgId(msgIdT.rassMsg).setRass(r).build();
	}

	private List<Peer> operators() {
		List<Peer> l = new ArrayList<>();
		for (Peer p : peers)
			if (p.nick != null)
				l.add(p);
		return l;
	}

	private void serve(Peer p) {
		try {
			while (true) {
				flsmsgT m = p.link.read().msg;
				synchronized (this) {
					if (m.getMsgId() == msgIdT.rassMsg)
						rass(p, m);
					else
						relay(p, m);
				}
			}
		} catch (IOException e) {
			p.link.close();
			synchronized (this) {
				peers.remove(p);
				for (Session s : new ArrayList<>(sessions.values()))
					if (s.customer == p || s.operator == p)
						end(s, stateT.network_error, p);
			}
		}
	}

	/** Ends a session: the state goes to its operators (all of them while pending) and its customer unless skipped. */
	private void end(Session s, stateT state, Peer skip) {
		sessions.remove(s.id);
		if (s.customer != skip)
			s.customer.link.send(Link.RASS, status(s.id, state, null, null));
		for (Peer o : s.operator != null ? List.of(s.operator) : operators())
			if (o != skip)
				o.link.send(Link.RASS, status(s.id, state, null, null));
	}

	private void rass(Peer p, flsmsgT m) {
		rassT r = m.getRass();
		Session s = sessions.get(r.getSessionId());
		boolean ok = true;
		switch (r.getId()) {
		case request: {
			p.link.send(Link.RASS, DeviceService.ack(m, true));
			if (operators().isEmpty()) {
				p.link.send(Link.RASS, status(-1, stateT.service_unavail, null, null));
				return;
			}
			s = new Session(nextId++, p, r.getRreq());
			sessions.put(s.id, s);
			p.link.send(Link.RASS, status(s.id, stateT.pending, null, null));
			for (Peer o : operators())
				o.link.send(Link.RASS, status(s.id, stateT.pending, null, s.request));
			return;
		}
		case offer:
			p.nick = r.getRoffer().getNick();
			p.link.send(Link.RASS, DeviceService.ack(m, true));
			for (Session w : sessions.values())
				if (w.state == stateT.pending)
					p.link.send(Link.RASS, status(w.id, stateT.pending, null, w.request));
			return;
		case accept:
			ok = p.nick != null && s != null && s.state == stateT.pending;
			p.link.send(Link.RASS, DeviceService.ack(m, ok));
			if (ok) {
				s.state = stateT.open;
				s.operator = p;
				s.customer.link.send(Link.RASS, status(s.id, stateT.open, p.nick, null));
				for (Peer o : operators())
					o.link.send(Link.RASS, status(s.id, stateT.open, p.nick, s.request));
			}
			return;
		case terminate:
			ok = s != null && (s.customer == p || s.operator == p || (p.nick != null && s.state == stateT.pending));
			p.link.send(Link.RASS, DeviceService.ack(m, ok));
			if (ok)
				end(s, s.state == stateT.pending && p != s.customer ? stateT.refused : stateT.done, null);
			return;
		case chat:
			Peer to = null;
			if (s != null && s.state == stateT.open)
				to = s.customer == p ? s.operator : s.operator == p ? s.customer : null;
			ok = to != null && to.link.send(Link.RASS, flsmsgT.newBuilder().setMsgId(msgIdT.rassMsg)
					.setRass(rassT.newBuilder().setId(rassT.msgIdT.chat).setSessionId(s.id).setRchat(r.getRchat())).build());
			p.link.send(Link.RASS, DeviceService.ack(m, ok));
			return;
		default:
			p.link.send(Link.RASS, DeviceService.ack(m, false));
		}
	}

	/** Device traffic of an open session: the operator's requests to the customer, the answers back. */
	private void relay(Peer p, flsmsgT m) {
		for (Session s : sessions.values()) {
			if (s.state != stateT.open)
				continue;
			if (s.operator == p) {
				s.customer.link.send(Link.DRIVER, m);
				return;
			}
			if (s.customer == p) {
				s.operator.link.send(Link.DRIVER, m);
				return;
			}
		}
		if (m.getIvkId() > 0 && m.getMsgId() != msgIdT.ack)
			p.link.send(Link.DRIVER, DeviceService.ack(m, false));
	}

	public static void main(String[] args) throws Exception {
		int port = 62293;
		if (args.length == 2 && args[0].equals("--port"))
			port = Integer.parseInt(args[1]);
		else if (args.length != 0) {
			System.err.println("Usage: [--port N]");
			System.exit(2);
		}
		RassServer s = new RassServer(port).start();
		System.out.println("RASS server stand-in on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
