/*
 * Describes a message by service, device id, invocation id and message id, and MessageFilter tests
 * against these fields. The public constructor boxes all three integers, so only the service can
 * be null. The protected one leaves every field null, which is what MessageFilter's no-argument
 * constructor builds on.
 */
package it.renletec.connector;

public class MessageFingerprint {

	// field names ===========================================================
	protected CommIf.Service _svc;
	protected Integer _devId;
	protected Integer _ivkId;
	protected Integer _msgId;

	// constructors ==========================================================

	protected MessageFingerprint() {
		// All four fields start null, which to a MessageFilter means a wildcard on each one.
		_svc = null;
		_devId = null;
		_ivkId = null;
		_msgId = null;
	}

	// ---------------------------------------------------------------------------------------------------------------

	public MessageFingerprint(CommIf.Service svc, int devId, int ivkId, int msgId) {
		// A null svc is accepted here, and then it only matches filters that leave the service
		// open.
		_svc = svc;
		_devId = devId;
		_ivkId = ivkId;
		_msgId = msgId;
	}

	// accessors =============================================================

	public Integer getIvkId() {
		return _ivkId;
	}

	public Integer getDevId() {
		return _devId;
	}

	public CommIf.Service getService() {
		return _svc;
	}
	
	// equals ================================================================

	@Override
	public boolean equals(Object obj) {
		// Equality needs the same runtime class, so a MessageFilter never equals a
		// MessageFingerprint even when all four fields agree.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MessageFingerprint other = (MessageFingerprint) obj;
		// Each field is compared with null-safety: two nulls count as equal, and null against a
		// value does not.
		if (_devId == null) {
			if (other._devId != null)
				return false;
		} else if (!_devId.equals(other._devId))
			return false;
		if (_ivkId == null) {
			if (other._ivkId != null)
				return false;
		} else if (!_ivkId.equals(other._ivkId))
			return false;
		if (_msgId == null) {
			if (other._msgId != null)
				return false;
		} else if (!_msgId.equals(other._msgId))
			return false;
		if (_svc == null) {
			if (other._svc != null)
				return false;
		} else if (!_svc.equals(other._svc))
			return false;
		return true;
	}
}
