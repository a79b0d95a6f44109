/*
 * Keeps a table of known devices, message listeners keyed by filters, and requests waiting for a
 * reply over one communication link, and reports changes to listeners. Every link, device and
 * message notification goes through enqueueNotification, so one daemon thread runs them one at a
 * time in the order they were queued. Subclasses move the bytes through the impl methods and
 * compute fingerprints. Messages they deliver to notifyMsgListeners reach every listener whose
 * filter matches. sendMessageWithReply parks on a ReqRepl stored in msgWaiters under an
 * invocation-id filter until handleAck or failWaiters wakes it. start registers this object as the
 * listener for the ack filter, and clean undoes that.
 */
package it.renletec.connector;

import com.google.protobuf.GeneratedMessage;

import it.renletec.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public abstract class CommIf<MSGT extends GeneratedMessage, DEVT extends Device<?>> implements MessageListener<MSGT>{

	// device management =============================================================================================
	// ===============================================================================================================
	
	private Hashtable<Integer, DEVT> devices = new Hashtable<Integer, DEVT>();

	// TIMEOUT
	public final static long TIMEOUT = 10000;
	
	// ACK FILTER
	private MessageFilter _ackFilter = null;
	
	// ---------------------------------------------------------------------------------------------------------------
	
	public static class Service {

		private int svc;
		private int node;

		public Service(int svc, int node) {
			this.svc = svc;
			this.node = node;
		}
		
		public int getService() {
			return svc;
		}

		public int getNode() {
			return node;
		}
		
		/**
		 * Two services are equal only when both the service number and the node number match;
		 * anything that isn't a Service gives false.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof Service) {
				Service s = (Service) o;
				if (s == null) return false;
				return ((this.svc == s.svc) && (this.node == s.node));
			} else {
				return false;
			}
		}
		

		/**
		 * For example, new Service(3, 7) prints as "Service 3-7".
		 */
		@Override
		public String toString() {
			return String.format("Service %d-%d", svc, node);
		}
	}

	// data members ==================================================================================================
	// ===============================================================================================================

	// event listeners
	private List<CommListener> commListeners = new CopyOnWriteArrayList<CommListener>();
	/**
	 * Copy-on-write lists let the notification thread loop over listeners while other threads
	 * register or unregister them, and each loop sees the list as it was when it began.
	 */
	private List<DevListener<DEVT>> devListeners = new CopyOnWriteArrayList<DevListener<DEVT>>();
	/**
	 * Each filter maps to its own listener list, and unregisterMessageListener drops a filter once
	 * its list becomes empty.
	 */
	private Hashtable<MessageFilter, List<MessageListener<MSGT>>> msgListeners = new Hashtable<MessageFilter, List<MessageListener<MSGT>>>();

	// pending requests waiting for an ack
	protected Hashtable<MessageFilter, ReqRepl> msgWaiters = new Hashtable<MessageFilter, ReqRepl>();

	// thread executor for msg notification
	// (a daemon thread, so that it never keeps the JVM from exiting)
	protected ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread t = new Thread(task, "CommIf");
		t.setDaemon(true);
		return t;
	});

	// constructor ===================================================================================================
	// ===============================================================================================================

	protected CommIf(MessageFilter ackFilter) {
		// The same filter object is later registered by start and unregistered by clean.
		_ackFilter = ackFilter;
	}

	// ---------------------------------------------------------------------------------------------------------------

	public Object enqueueNotification(Runnable task, boolean async) {
		// The executor has a single thread, so queued tasks run strictly in submit order and never
		// overlap.
		Future<?> f = executor.submit(task);
		if (async) {
			// With async, the caller gets the Future back at once and the task may still be
			// pending.
			return f;
		} else {
			try {
				// Blocks until the task has run. For a Runnable, get yields null on success. If
				// the wait is interrupted or the task throws, the exception is logged and returned
				// instead.
				return f.get();
			} catch (InterruptedException | ExecutionException e) {
				Logger.getInstance().error(e);
				return e;
			}
		}
	}

	public void registerCommListener(CommListener listener) {
		// The contains check keeps a listener from being added twice, so it is told of each event
		// only once.
		if (!commListeners.contains(listener))
			commListeners.add(listener);
	}

	// ---------------------------------------------------------------------------------------------------------------

	public void unregisterCommListener(CommListener listener) {
		commListeners.remove(listener);
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected void notifyCommUp() {
		// All three link notifications are queued asynchronously, so the caller doesn't wait for
		// listeners to finish.
		enqueueNotification(new Runnable() {
			@Override
			public void run() {
				for (CommListener listener : commListeners) {
					listener.commUp(CommIf.this);
				}
			}
		}, true);
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected void notifyCommFailed() {
		enqueueNotification(new Runnable() {
			@Override
			public void run() {
				for (CommListener listener : commListeners) {
					listener.commFailed(CommIf.this);
				}
			}
		}, true);
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected void notifyCommDown() {
		enqueueNotification(new Runnable() {
			@Override
			public void run() {
				for (CommListener listener : commListeners) {
					listener.commDown(CommIf.this);
				}
			}
		}, true);
	}

	// ---------------------------------------------------------------------------------------------------------------

	// event listener management =====================================================================================
	// ===============================================================================================================

	@SuppressWarnings("unchecked")
	public void registerDevListener(final DevListener<DEVT> listener) {
		// notify previous devices: the snapshot is taken with the table locked, and the listener
		// joins on the executor after the newDevice tasks already queued, so each device is
		// reported once
		synchronized (devices) {
			// The copy is needed because getDevices returns a live view, and addDevice or
			// remDevice could change it before the task runs.
			final List<DEVT> snapshot = new ArrayList<DEVT>(getDevices());
			enqueueNotification(new Runnable() {
				@Override
				public void run() {
					// The listener is added on the executor thread and not here. That way,
					// newDevice tasks queued earlier don't reach it before it has been given the
					// snapshot.
					if (!devListeners.contains(listener))
						devListeners.add(listener);
					for (DEVT dev : snapshot) {
						listener.newDevice(CommIf.this, dev);
					}
				}
			}, true);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------

	public void unregisterDevListener(DevListener<DEVT> listener) {
		devListeners.remove(listener);
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected void notifyNewDevice(final DEVT dev) {
		enqueueNotification(new Runnable() {
			@Override
			public void run() {
				// Only listeners registered when the task runs are told. Earlier devices reach a
				// later listener through the snapshot in registerDevListener.
				for (DevListener<DEVT> listener : devListeners)
					listener.newDevice(CommIf.this, dev);
			}
		}, true);
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected void notifyDeviceRemoved(final DEVT dev) {
		enqueueNotification(new Runnable() {
			@Override
			public void run() {
				for (DevListener<DEVT> listener : devListeners)
					listener.deviceRemoved(CommIf.this, dev);
				// Disposal happens only after every listener has seen the removal, so a listener
				// can still read the device and its config.
				dev.dispose();
			}
		}, true);
	}

	// interface =====================================================================================================
	// ===============================================================================================================

	public void start() {
		// start implementation specific comm interface
		implStart();
		// start listening ack messages
		registerMessageListener(this, _ackFilter);
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected void clean() {
		// clean implementation specific comm interface
		implClean();
		// stop listening ack messages
		unregisterMessageListener(this, _ackFilter);
		// fail all pending messages
		failWaiters();
		// clean msg registrations
		msgListeners.clear();
	}

	// ---------------------------------------------------------------------------------------------------------------

	public void stop() {
		// stop all
		clean();
		// stop implementation specific comm interface
		implStop();
	}

	// ---------------------------------------------------------------------------------------------------------------

	public boolean isRunning() {
		// Reports the subclass state. Neither start nor stop keeps a flag of its own.
		return implIsRunning();
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract void implStart();

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract void implStop();

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract void implClean();

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract boolean implIsRunning();

	// ---------------------------------------------------------------------------------------------------------------

	public synchronized void registerMessageListener(MessageListener<MSGT> listener, MessageFilter flt) {
		List<MessageListener<MSGT>> lst = null;
		// Lookups use the filter as a Hashtable key, so an equal filter reuses the existing list.
		if (msgListeners.containsKey(flt)) {
			lst = msgListeners.get(flt);
		} else {
			lst = new CopyOnWriteArrayList<MessageListener<MSGT>>();
			msgListeners.put(flt, lst);
		}
		// Nothing checks for duplicates here. The same listener added twice under one filter gets
		// each matching message twice, and each unregister call removes one copy.
		lst.add(listener);
	}

	// ---------------------------------------------------------------------------------------------------------------

	public synchronized void unregisterMessageListener(MessageListener<MSGT> listener, MessageFilter flt) {
		List<MessageListener<MSGT>> lst = msgListeners.get(flt);
		if (lst == null)
			return;
		lst.remove(listener);
		// An empty list is removed so notifyMsgListeners no longer tests that filter.
		if (lst.isEmpty())
			msgListeners.remove(flt);
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract MessageFingerprint getMessageFingerprint(Service svc, MSGT msg);

	/**
	 * Every matching filter's listeners are notified. The table is locked while it is scanned, so
	 * (un)registrations and clean wait for the scan.
	 */
	protected void notifyMsgListeners(final Service svc, final MSGT msg) {
		// The fingerprint is computed once and tested against every filter. A message can match
		// several filters, and then a listener registered under two of them hears it twice.
		MessageFingerprint fp = getMessageFingerprint(svc, msg);
		synchronized (msgListeners) {
		for (Map.Entry<MessageFilter, List<MessageListener<MSGT>>> entry : msgListeners.entrySet()) {
			if (entry.getKey().matches(fp)) {
				// The task keeps this list object and iterates it only when it runs. Listeners
				// added or removed in between are therefore included or skipped.
				final List<MessageListener<MSGT>> listeners = entry.getValue();
				// notify listeners
				enqueueNotification(new Runnable() {
					@Override
					public void run() {
						for (MessageListener<MSGT> listener : listeners)
							listener.msgReceived(CommIf.this, svc, msg);
					}
				}, true);
			}
		}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract boolean implSendMessage(Service svc, MSGT msg);

	// ---------------------------------------------------------------------------------------------------------------

	public boolean sendMessage(Service svc, MSGT msg) {
	  // Every outgoing message is logged in full at info level before the subclass sends it.
	  Logger.getInstance().info("MSG SEND:\n" + msg.toString());
		return implSendMessage(svc, msg);
	}

	// ---------------------------------------------------------------------------------------------------------------

	public boolean sendMessageWithReply(Service svc, MSGT msg) throws InterruptedException {
		// A timeout of -1 makes the overload below wait with no limit.
		return sendMessageWithReply(svc, msg, -1);
	}

	// ---------------------------------------------------------------------------------------------------------------

	public abstract int getIvkId(MSGT msg);
	
	// ---------------------------------------------------------------------------------------------------------------

	public boolean sendMessageWithReply(Service svc, MSGT msg, long timeout) throws InterruptedException {
		boolean res = false;

		// The invocation id is the only thing that ties a reply to its request, so ids of zero or
		// below are rejected before anything is stored or sent.
		if (getIvkId(msg) <= 0) 
		  throw new IllegalArgumentException("Unable to sendMessageWithReply for a message without Id");
		
		// build filter to capture ack message
		  MessageFilter key = MessageFilter.BuildIvkIdFilter(svc, getIvkId(msg));

		try {
			// build replies holder
			ReqRepl rr = new ReqRepl(msg);
			// store filter and replies holder
			synchronized (msgWaiters) {
				// The waiter is stored before sending, so a reply that arrives at once still finds
				// its ReqRepl.
				msgWaiters.put(key, rr);
			}
			// send
			synchronized (rr) {
				// Sending while holding rr's lock means that a notify done under the same lock, as
				// failWaiters does, cannot happen before wait has started. If the send fails, the
				// method returns false and the finally block still removes the waiter.
				if (!sendMessage(svc, msg))
					return false;
				// wait for reply
				if (timeout > 0) {
					// A timeout above zero bounds the wait. Zero or any negative value, such as
					// the -1 from the short overload, waits until notified.
					rr.wait(timeout);
				} else {
					rr.wait();
				}
			}
			// check result
			if (rr.getRepl() != null) {
				// A reply object was stored, so the subclass decides whether it counts as a
				// positive acknowledgment.
				res = isAckOk(rr.getRepl());
			} else {
				// A null reply means the wait timed out or failWaiters woke this request during
				// clean.
				res = false;
			}
		} catch (InterruptedException ex) {
			// handed on to the caller, as declared
			throw ex;
		} catch (Exception ex) {
			// Any other exception is logged and gives false rather than being propagated.
			Logger.getInstance().error(ex);
		} finally {
			// clean holder
			msgWaiters.remove(key);
		}

		// Without an InterruptedException, the method returns true only when a reply arrived and
		// isAckOk accepted it.
		return res;
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract boolean isAckOk(Object ack);

	// ---------------------------------------------------------------------------------------------------------------

	private void failWaiters() {
		// Holding msgWaiters keeps sendMessageWithReply from adding a waiter while the table is
		// being drained.
		synchronized (msgWaiters) {
			for (Map.Entry<MessageFilter, ReqRepl> entry : msgWaiters.entrySet()) {
				ReqRepl rr = entry.getValue();
				// The reply is cleared before notifying, so every woken sender takes the null
				// branch and returns false.
				rr.setRepl(null);
				synchronized (rr) {
					rr.notify();
				}
			}
			// The waiters' own finally blocks also remove their keys, so clearing here just
			// empties the table at once.
			msgWaiters.clear();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract void handleAck(Object sender, Service svc, MSGT msg);

	// ---------------------------------------------------------------------------------------------------------------

	protected abstract void handleMessages(Object sender, Service svc, MSGT msg);
	
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public void msgReceived(Object sender, Service svc, MSGT msg) {
		// manage ack 
		handleAck(sender, svc, msg);
		// manage other messages
		handleMessages(sender, svc, msg);
	}

	/**
	 * Holds a request and its reply, and also serves as the monitor that sendMessageWithReply
	 * waits on. repl stays null until something sets it, so null after waking means no reply.
	 */
	protected class ReqRepl {

		public MSGT req = null;
		public Object repl = null;

		// constructors ======================================================================

		public ReqRepl(MSGT req) {
			this(req, null);
		}

		// ---------------------------------------------------------------------------------------------------------------

		public ReqRepl(MSGT req, Object repl) {
			this.req = req;
			this.repl = repl;
		}

		// accessors =========================================================================

		public MSGT getReq() {
			return req;
		}

		// ---------------------------------------------------------------------------------------------------------------

		public Object getRepl() {
			return repl;
		}

		// ---------------------------------------------------------------------------------------------------------------

		public void setRepl(Object repl) {
			this.repl = repl;
		}

	}

	// ---------------------------------------------------------------------------------------------------------------
	
	public Collection<DEVT> getDevices() {
		// This is a live view of the table; iterate a copy of it while devices may change.
		return devices.values();
	}
	
	/**
	 * Returns null when no device has that id.
	 */
	protected DEVT getDevice(int devId) {
		return devices.get(devId);
	}

	/**
	 * Holding the devices lock while both storing and queuing lines this up with the snapshot in
	 * registerDevListener. Each device is then either in that snapshot or reported through
	 * newDevice after the listener joins.
	 */
	protected void addDevice(DEVT dev) {
		synchronized (devices) {
			// A device with an id already in the table replaces the old one without any removal
			// notice, and newDevice is reported again.
			devices.put(dev.getDeviceId(), dev);
			notifyNewDevice(dev);
		}
	}

	/**
	 * An unknown id does nothing and sends no notification.
	 */
	protected void remDevice(int devId) {
		DEVT dev = getDevice(devId);
		// The device looked up here is the one handed to listeners and then disposed.
		if (dev != null) {
			synchronized (devices) {
				devices.remove(devId);
				notifyDeviceRemoved(dev);
			}
		}
	}


	/**
	 * Removal goes by id alone, so any device stored under the same id is the one removed.
	 */
	protected void remDevice(DEVT dev) {
		remDevice(dev.getDeviceId());
	}

}
