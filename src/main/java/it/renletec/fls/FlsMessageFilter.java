/*
 * Builds MessageFilter values from a service, device id, invocation id and numeric message id,
 * taken from explicit values or a whole flsmsgT message, or from a message id alone with the
 * device and invocation ids left null.
 */
package it.renletec.fls;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.connector.MessageFilter;

public class FlsMessageFilter extends MessageFilter {

	public FlsMessageFilter(CommIf.Service svc, Integer devId, Integer ivkId,
			Integer msgId) {
		super(svc,devId,ivkId,msgId);
	}

	public FlsMessageFilter(CommIf.Service svc, Messages.flsmsgT msg) {
		_svc = svc;
		_devId = msg.getDevId();
		_ivkId = msg.getIvkId();
		_msgId = msg.getMsgId().getNumber();
	}

	public static FlsMessageFilter BuildMsgIdFilter(CommIf.Service service,
			Messages.flsmsgT.msgIdT msgId) {
		return new FlsMessageFilter(service,null,null,msgId.getNumber());
	}

	public static FlsMessageFilter BuildMsgIdFilter(CommIf.Service service,
			Integer devId, Messages.flsmsgT.msgIdT msgId) {
		return new FlsMessageFilter(service,devId,null,msgId.getNumber());
	}


}
