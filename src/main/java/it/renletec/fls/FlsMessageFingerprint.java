/*
 * Builds a MessageFingerprint from a flsmsgT and the service it arrived on, keyed by devId, ivkId
 * and message id number, for matching against filters.
 */
package it.renletec.fls;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.connector.MessageFingerprint;

public class FlsMessageFingerprint extends MessageFingerprint {

	public FlsMessageFingerprint(CommIf.Service svc, int devId, int ivkId, int msgId) {
		super(svc, devId, ivkId, msgId);
	}
	
	public FlsMessageFingerprint(CommIf.Service svc, Messages.flsmsgT msg) {
		super(svc,msg.getDevId(), msg.getIvkId(), msg.getMsgId().getNumber());
	}
}
