/*
 * A pattern over the four fingerprint fields, in which any field left null acts as a wildcard.
 * CommIf uses filters as table keys for both message listeners and reply waiters.
 */
package it.renletec.connector;

public class MessageFilter extends MessageFingerprint {

	// field wildcards =======================================================
	public static final CommIf.Service ANY_SERVICE = null;

	// constructors ==========================================================

	protected MessageFilter() {
	}

	// ---------------------------------------------------------------------------------------------------------------

	public MessageFilter(CommIf.Service svc, Integer devId, Integer ivkId, Integer msgId) {
		this._svc = svc;
		this._devId = devId;
		this._ivkId = ivkId;
		this._msgId = msgId;
	}

	// filter logic ==========================================================

	public boolean matches(MessageFingerprint msg) {
		// A null fingerprint matches nothing, not even a filter made only of wildcards.
		if (msg == null)
			return false;

		// Each non-null filter field must equal the fingerprint's field. For example,
		// BuildIvkIdFilter(s, 5) matches (s, dev 9, ivk 5, msg 12) but not ivk 6. A fingerprint
		// field that is null fails any non-null filter field.
		if ((_svc != null) && (!this._svc.equals(msg._svc)))
			return false;

		if ((_devId != null) && (!this._devId.equals(msg._devId)))
			return false;

		if ((_ivkId != null) && (!this._ivkId.equals(msg._ivkId)))
			return false;

		if ((_msgId != null) && (!this._msgId.equals(msg._msgId)))
			return false;

		return true;
	}

	// ---------------------------------------------------------------------------------------------------------------

	public static MessageFilter BuildMsgIdFilter(CommIf.Service svc, int msgId) {
		// Matches every message with this message id on this service, whatever its device or
		// invocation id.
		return new MessageFilter(svc, null, null, msgId);
	}

	// ---------------------------------------------------------------------------------------------------------------

	public static MessageFilter BuildIvkIdFilter(CommIf.Service svc, int ivkId) {
		// Matches replies to one invocation. sendMessageWithReply uses it as the waiter's key.
		return new MessageFilter(svc, null, ivkId, null);
	}

}
