/*
 * Stand-in for the FLS device service and the RASS server (not the real ones): one TCP link that
 * carries FLSM frames ("FLSM", u16 service, u16 node, u32 length, protobuf flsmsgT).
 */
package flsstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import flssvc.Messages.flsmsgT;

public class Link {
	public static final int DRIVER = 1, RASS = 2;

	/** A received frame: service, node and message. */
	public static class Frame {
		public final int svc, node;
		public final flsmsgT msg;

		Frame(int svc, int node, flsmsgT msg) {
			this.svc = svc;
			this.node = node;
			this.msg = msg;
		}
	}

	/** Takes an accepted connection and starts serving it. */
	public interface Acceptor {
		void accepted(Link link) throws IOException;
	}

	/** Accepts connections on a daemon thread until the server socket is closed. */
	public static void accept(ServerSocket server, Acceptor acceptor) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					acceptor.accepted(new Link(server.accept()));
				} catch (IOException e) {
					// closed
				}
			}
		}, "stub-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Closes the server socket and the links it accepted. */
	public static void stop(ServerSocket server, Iterable<Link> links) {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Link l : links)
			l.close();
	}

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public Link(Socket socket) throws IOException {
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	/** Next frame; an IOException when the peer is gone. Frames of service 3 (link control) are skipped. */
	public Frame read() throws IOException {
		while (true) {
			int m = 0;
			while (m < 4) {
				int b = in.readUnsignedByte();
				m = (b == "FLSM".charAt(m)) ? m + 1 : (b == 'F' ? 1 : 0);
			}
			int svc = in.readUnsignedShort();
			int node = in.readUnsignedShort();
			byte[] buf = new byte[in.readInt()];
			in.readFully(buf);
			if (svc != 3)
				return new Frame(svc, node, flsmsgT.parseFrom(buf));
		}
	}

	public synchronized boolean send(int svc, flsmsgT msg) {
		try {
			byte[] buf = msg.toByteArray();
			out.writeBytes("FLSM");
			out.writeShort(svc);
			out.writeShort(svc);
			out.writeInt(buf.length);
			out.write(buf);
			out.flush();
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
