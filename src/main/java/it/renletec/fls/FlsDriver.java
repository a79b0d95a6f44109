/*
 * Connects over TCP, frames outgoing protobuf messages, and runs a Receiver thread that
 * reconnects, splits the incoming byte stream into frames and passes each message to CommIf
 * through msgReceived. The CommIf hooks handleAck and handleMessages complete requests waiting in
 * msgWaiters, keep the device list in step with reportDevice events, and forward other messages to
 * listeners. The link callbacks commUp and commDown start or stop the Rass helper and register for
 * device notifications. The driver is a lazily built singleton, so its static host and port
 * settings must be set before the first getInstance call.
 */
package it.renletec.fls;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.connector.CommListener;
import it.renletec.connector.MessageFilter;
import it.renletec.fls.rass.Rass;
import it.renletec.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Map;

public class FlsDriver extends CommIf<Messages.flsmsgT, FlsDevice> implements CommListener {

	/**
	 * Four-byte marker that starts every frame in both directions; the receiver scans the byte
	 * stream for it to find where each frame begins.
	 */
	private static final byte[] MAGIC_WORD = { (byte) 'F', (byte) 'L', (byte) 'S', (byte) 'M' };


	/**
	 * Each Service pairs a service number with a node number, which are sent as the two 16-bit
	 * header fields of a frame.
	 */
	public static final Service DRIVER =  new Service(1,1);
	public static final Service RASS =  new Service(2,2);
	public static final Service LINK_CTRL = new Service(3,0);

	public static final Service[] SERVICES = new Service[] {
		DRIVER,
		RASS,
		LINK_CTRL
	};

	// ******************** SINGLETON ********************
	protected static FlsDriver Instance = null;


	/**
	 * Invocation counter handed out by getNextIvkId and guarded by ivkIdLock.
	 */
	private Integer IvkId = 1;
	private final Object ivkIdLock = new Object();
	private Receiver recv = null;

	// Connection vars
	private Socket socket = null;
	/**
	 * Remote endpoint that the Receiver reuses for every connect and reconnect.
	 */
	private SocketAddress sa = null;
	/**
	 * Read only when getInstance first builds the singleton, so SetHost and SetPort have no effect
	 * after that call.
	 */
	private static String connHost = "127.0.0.1";
	private static int connPort = 62208;

	// RASS
	private static String rassHost = "203.0.113.10";
	private static int rassPort = 62293;
	/**
	 * Built when the driver is constructed, so SetRassHost and SetRassPort only take effect if
	 * they are called before getInstance first runs.
	 */
	private Rass _rass = new Rass(rassHost,rassPort);

	public static synchronized FlsDriver getInstance() {
		if (Instance == null) {
			Instance =  new FlsDriver(connHost,connPort);
		}
		return Instance;
	}

	public static void SetPort(int port) {
		connPort = port;
	}
	
	public static void SetHost(String host) {
		connHost = host;
	}
	
	public static void SetRassPort(int port) {
		rassPort = port;
	}
	
	public static void SetRassHost(String host) {
		rassHost = host;
	}

	protected FlsDriver() {
		super(FlsMessageFilter.BuildMsgIdFilter(MessageFilter.ANY_SERVICE, Messages.flsmsgT.msgIdT.ack));
		// Registers this object as a CommListener, so its own commUp, commDown and commFailed
		// methods receive the link events.
		registerCommListener(this);
		recv = new Receiver();
	}

	protected FlsDriver(SocketAddress sa) {
		this();
		this.sa = sa;
	}
	
	protected FlsDriver(String host,int port) {
		this(new InetSocketAddress(host,port));
	}
	
	protected FlsDriver(Socket sock) {
		this(sock.getRemoteSocketAddress());
	}

	@Override
	protected void implStart() {
		// Each start spawns a new thread running the shared Receiver; that thread does the
		// connecting, so the socket may not be open yet when implStart returns.
		Thread thread = new Thread(recv, "FlsDriver");
		thread.start();
	}

	@Override
	protected void implStop() {
		if (recv != null)
			recv.end();
	}

	@Override
	protected void implClean() {
		_rass.switchMode(Rass.RassMode.OFF);
	}

	@Override
	protected boolean implIsRunning() {
		return (socket != null && socket.isConnected());
	}

	@Override
	protected synchronized boolean implSendMessage(Service svc, Messages.flsmsgT msg) {
		try {
			CodedOutputStream out = CodedOutputStream.newInstance(socket.getOutputStream());
			byte[] buf = msg.toByteArray();
			byte[] len = new byte[4];
			len[0] = (byte)((buf.length >> 24) & 0xff); /* MSB */
			len[1] = (byte)((buf.length >> 16) & 0xff);
			len[2] = (byte)((buf.length >> 8) & 0xff );
			len[3] = (byte)(buf.length & 0xff);  /* LSB */

			// Returns false without writing anything while the link is down.
			if (!isRunning())
				return false;

			out.writeRawBytes(MAGIC_WORD);
			int v = svc.getService();
			out.writeRawByte((v >> 8) & 0xff);
			out.writeRawByte(v & 0xff);
			v = svc.getNode();
			out.writeRawByte((v >> 8) & 0xff);
			out.writeRawByte(v & 0xff);
			out.writeRawBytes(len);
			out.writeRawBytes(buf);
			out.flush();

			return true;
		} catch (IOException e) {
			Logger.getInstance().error(e);
			return false;
		}
	}

	@Override
	protected void handleAck(Object sender, Service svc, Messages.flsmsgT m) {
		Messages.flsmsgT msg = m;
		// Takes the first waiter whose filter matches this message's service, devId, ivkId and
		// msgId, then wakes it with an ack value.
		FlsMessageFingerprint fp = 
				new FlsMessageFingerprint(svc,msg);

		ReqRepl rr = null;
		for (Map.Entry<MessageFilter, ReqRepl> e: msgWaiters.entrySet()) {
			if (e.getKey().matches(fp)) {
				rr = e.getValue();
				break;
			}
		}

		Logger.getInstance().info("MSG RECV from " + svc.toString() + ":\n" + msg.toString());
		if (rr != null) {
			// An ack message yields its own ack field, or failed when the reply carries none; any
			// other matching message counts as ok.
			Messages.replyT.ackT ack = Messages.replyT.ackT.failed;
			if (msg.getMsgId().equals(Messages.flsmsgT.msgIdT.ack)) {
				// ack message arrived 
				if (msg.hasReply() && msg.getReply().hasAck()) {
					ack = msg.getReply().getAck();
				}
			} else {
				ack = Messages.replyT.ackT.ok;
			}

			// The reply is stored before notify, so the woken waiter can read it.
			rr.setRepl(ack);
			synchronized (rr) {
				rr.notify();
			} 
		}		
	}

	@Override
	protected void handleMessages(Object sender, Service svc, Messages.flsmsgT m)  {
		Messages.flsmsgT msg = m;

		// Device management messages
		switch (msg.getMsgId()) {
		case reportDevice:
			// Event 0 adds a device built from the report and event 1 removes it by devId; other
			// event numbers are ignored.
			if (msg.getReportDevice().getEvent().getNumber() == 0) {
				// AddNode
				Messages.reportDeviceT rdt = msg.getReportDevice();
				FlsDevice dev = FlsDevice.buildDevice( msg.getDevId(), svc, rdt);
				addDevice(dev);
			} else if (msg.getReportDevice().getEvent().getNumber() == 1) {
				remDevice(msg.getDevId());
			}
			break;
		default:
			// Ack messages are not passed on to message listeners.
			if (!msg.getMsgId().equals(Messages.flsmsgT.msgIdT.ack)) {
				notifyMsgListeners(svc, msg);
			}
			break;
		}
	}

	@Override
	protected FlsMessageFingerprint getMessageFingerprint(Service svc, Messages.flsmsgT msg) {
		return new FlsMessageFingerprint(svc,msg);
	}

	@Override
	public int getIvkId(Messages.flsmsgT m) {
		Messages.flsmsgT msg = m;
		return msg.getIvkId();
	}

	@Override
	protected boolean isAckOk(Object repl) {
		return Messages.replyT.ackT.ok.equals(repl);
	}

	public Messages.flsmsgT.Builder getMessageBuilder(Messages.flsmsgT.msgIdT msgT) {
		return Messages.flsmsgT.newBuilder().setMsgId(msgT);
	}

	/**
	 * Returns the current value and then increments it, starting at 1; once the counter equals
	 * Integer.MAX_VALUE, every later call returns 0.
	 */
	private int getNextIvkId() {
		int msgN;
		synchronized(ivkIdLock) {
			if (IvkId == Integer.MAX_VALUE) {
				msgN = 0;
			} else {
				 msgN = IvkId++;
			}
		}
		return msgN;
	}

	public Messages.flsmsgT.Builder getMessageWithIdBuilder(Messages.flsmsgT.msgIdT msgT) {
		return getMessageBuilder(msgT)
				.setIvkId(getNextIvkId());
	}

	/**
	 * Owns the connection: it reconnects in an outer loop and reads frames in an inner loop until
	 * getOut is set or the thread is interrupted.
	 */
	protected class Receiver implements Runnable {

		private boolean getOut = false;


		@Override
		public void run() {
			CodedInputStream cis = null;
			InputStream in = null;
			int mwc = 0;
			getOut = false;
			while (!getOut && !Thread.currentThread().isInterrupted()) {
				try {
					// Drops all known devices before every connect attempt, so devices from a
					// previous link do not outlive a reconnect.
					cleanDevices();
					if (socket == null || socket.isClosed() || !socket.isConnected()) {
						// TCP Connect
						socket = new Socket();
						// Uses a 10-second connect timeout; on failure the loop reports commFailed
						// and retries at once, with no delay.
						socket.connect(sa, 10000);
						socket.setKeepAlive(true);
					}
					in = socket.getInputStream();
					cis = CodedInputStream.newInstance(in);
				} catch (IOException ioe) {
					Logger.getInstance().error(ioe);
					notifyCommFailed();
					continue;
				}
				mwc = 0;

				notifyCommUp();

				try {
					while (!getOut && !Thread.currentThread().isInterrupted()) {
						byte data = cis.readRawByte();
						// Matches the magic word one byte at a time, and any mismatching byte
						// restarts the match, so bytes between frames are skipped.
						if (data == MAGIC_WORD[mwc]) {
							mwc++;
						}	else
							mwc = 0;

						if (mwc >= MAGIC_WORD.length) {
							// got magic word read the rest of the message
							byte[] bbuf = cis.readRawBytes(2);
							// Header fields are big-endian, so the bytes 00 02 give service 2.
							int svc = ((bbuf[0] & 0xff) << 8) | (bbuf[1] & 0xff);
							bbuf = cis.readRawBytes(2);
							int node = ((bbuf[0] & 0xff) << 8) | (bbuf[1] & 0xff);
							byte[] lenbuf = cis.readRawBytes(4);
							int len = ((lenbuf[0] & 0xff) << 24) | ((lenbuf[1] & 0xff) << 16)
									| ((lenbuf[2] & 0xff) << 8) | (lenbuf[3] & 0xff);
							// pushLimit confines parsing to len bytes so the parser cannot read
							// into the next frame; popLimit then restores the outer limit.
							int oldLimit = cis.pushLimit(len);
							handleMsg(this,new Service(svc,node),cis,len);
							cis.popLimit(oldLimit);
							mwc = 0;
						}
					}
				} catch (IOException ioe) {
					Logger.getInstance().error(ioe);
					// Closes the socket without setting getOut, so after devices are cleaned and
					// commDown is reported, the outer loop reconnects.
					end(false);
					clean();
					notifyCommDown();
				}
			}
		}

		private void handleMsg(Receiver receiver, Service service, CodedInputStream cis, int len) throws IOException {
			// Compares the service number only, so LINK_CTRL frames are skipped for any node.
			if (service.getService() == LINK_CTRL.getService()) {
				// Link Control message: ignore for now
				cis.skipRawBytes(len);
			} else {
				// Driver message
				Logger.getInstance().info(
						String.format("MSG FRAME svc %d node %d Len %d",
								service.getService(),
								service.getNode(),
								len));
				Messages.flsmsgT msg = Messages.flsmsgT.parseFrom(cis);
				msgReceived(this,service,msg);
			}
		}

		public void end() {
			end(true);
		}

		/**
		 * Passing true ends both loops; passing false only closes the socket, which ends the
		 * current connection.
		 */
		private void end(boolean getOut) {
			this.getOut = getOut;

			if (socket != null) {
				try {
					if (!socket.isClosed()) {
						socket.shutdownOutput();
						socket.close();
					}
				} catch (IOException e) {
					Logger.getInstance().error(e);
				}
			}
		}
	}

	@Override
	public void commFailed(Object sender) {

	}

	@Override
	public void commUp(Object sender) {
		boolean res = false;
		_rass.start();
		try {
			// Blocks until the DRIVER service answers the registration or TIMEOUT elapses; an
			// interrupt leaves res false.
			res = sendMessageWithReply(DRIVER, getMessageWithIdBuilder(Messages.flsmsgT.msgIdT.registerForDeviceNotif).build(), TIMEOUT);
		} catch (InterruptedException e) {
			Logger.getInstance().error(e);
		}
		if (! res) {
			Logger.getInstance().error("FlsDriver unable to register for devices");
			// Without device notifications, the driver stops itself.
			stop();
		}
	}

	@Override
	public void commDown(Object sender) {
		_rass.stop();
	}
	
	public void cleanDevices() {
		// Iterates over a copy so that remDevice can change the device collection during the loop.
		ArrayList<FlsDevice> al = new ArrayList<FlsDevice>(super.getDevices());
		for (FlsDevice dev : al) { 
			remDevice(dev);
		}
	}
	
	public void cleanRassDevices() {
		ArrayList<FlsDevice> al = new ArrayList<FlsDevice>(super.getDevices());
		for (FlsDevice dev : al) {
			// Devices reported on any other service are kept.
			if (dev.getService().equals(RASS)) {
				remDevice(dev);
			}
		}
	}

	public Rass getRass() {
		return _rass;
	}

}
