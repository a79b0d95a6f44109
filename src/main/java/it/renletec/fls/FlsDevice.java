/*
 * Base class for a connected device. It wraps the report message it was built from, sends commands
 * and measure polls through the driver, and caches the latest measure the device pushes back. The
 * constructor registers for reportMeasure messages for its id, and dispose unregisters and marks
 * the device dead. readDeviceState sends a poll, waits up to ten seconds for msgReceived to store
 * a measure, and then asks the subclass for its state. buildDevice picks the concrete subclass
 * from the reported model number.
 */
package it.renletec.fls;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.connector.Device;
import it.renletec.connector.MessageFilter;
import it.renletec.connector.MessageListener;
import it.renletec.f330.F330;
import it.renletec.f360.F360;
import it.renletec.f663.F663;
import it.renletec.log.Logger;
import it.renletec.mboot.MBoot;

public abstract class FlsDevice extends Device<FlsDeviceConfig<?, ?>> implements MessageListener<Messages.flsmsgT> {

    /**
     * Ten seconds, used both as the reply timeout for each sent message and as the wait for a
     * pushed measure.
     */
    private static final long STATE_UPDATE_TIMEOUT = 10000;

    public static boolean Debug = false;

    private Messages.reportDeviceT devT;
    private boolean remote;
    private Messages.measureT state;
    private Object stateSyncObject;
    private boolean _alive = true;
    private FlsMessageFilter filter;

    public FlsDevice(final int dev_id, final CommIf.Service svc, final Messages.reportDeviceT devT) {
        super(dev_id, svc);
        remote = false;
        state = null;
        filter = null;
        stateSyncObject = new Object();
        this.devT = devT;
        enableMeasureListening();
    }

    void setRemote(final boolean remote) {
        this.remote = remote;
    }

    public boolean getRemote() {
        return remote;
    }

    public Messages.reportDeviceT.modelT getModel() {
        return devT.getModel();
    }

    public String getModelName() {
        return devT.getModel().toString();
    }

    public String getHWVer() {
        return devT.getHwver();
    }

    public String getSWVer() {
        return devT.getSwver();
    }

    /**
     * Decodes the serial bytes as UTF-8 and removes NUL characters, so a zero-padded fixed-length
     * field yields just the text.
     */
    public String getSerial() {
        return devT.getSnum().toStringUtf8().replace("\0", "");
    }

    public boolean hwReset() {
        return sendCommand(Messages.commandT.cmdIdT.hwReset);
    }

    public boolean swReset() {
        return sendCommand(Messages.commandT.cmdIdT.swReset);
    }

    /**
     * Returns true only when sendMessageWithReply reports a reply within the timeout; a missing
     * reply or an interruption is logged and gives false.
     */
    public boolean sendCommand(final Messages.commandT.cmdIdT cmdId) {
        final Messages.commandT cmd = Messages.commandT.newBuilder().setCmd(cmdId).build();
        final Messages.flsmsgT msg = getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.command).setCmd(cmd).build();
        try {
            if (sendMessageWithReply(msg, STATE_UPDATE_TIMEOUT)) {
                return true;
            } else {
                Logger.getInstance().error("Unable to set config for device " + Integer.toString(getDeviceId()));
                return false;
            }
        } catch (final InterruptedException e) {
            Logger.getInstance().error(e);
            return false;
        }
    }

    /**
     * Costruisce la corretta istanza del dispositivo in base al modello ricevuto nel messaggio di report
     */
    public static FlsDevice buildDevice(final int devId, final CommIf.Service svc, final Messages.reportDeviceT devT) {
        // Switches on the numeric model code; an unlisted code is logged and yields null, which
        // callers must check for.
        switch (devT.getModel().getNumber()) {
        case 1:
            return new F360(devId, svc, devT);
        case 2:
            return new F330(devId, svc, devT);
        case 3:
            return new MBoot(devId, svc, devT);
        case 6:
            return new F663(devId, svc, devT);
        default:
            Logger.getInstance().error("Unknown model reportd: " + devT.getModel().name());
            return null;
        }
    }
    
    /**
     * The filter field doubles as the registered flag, so a second call does nothing until
     * disableMeasureListening clears it.
     */
    protected void enableMeasureListening() {
        if (filter == null) {
            final FlsDriver comm = FlsDriver.getInstance();
            filter = FlsMessageFilter.BuildMsgIdFilter(MessageFilter.ANY_SERVICE, getDeviceId(), Messages.flsmsgT.msgIdT.reportMeasure);
            comm.registerMessageListener(this, filter);
        }
    }

    protected void disableMeasureListening() {
        if (filter != null) {
            final FlsDriver comm = FlsDriver.getInstance();
            comm.unregisterMessageListener(this, filter);
            filter = null;
        }
    }

    /**
     * Drops messages that lack an id or a measure and those for another device id, then stores the
     * measure and wakes one thread waiting in pollAndWait.
     */
    @Override
    public void msgReceived(final Object sender, final CommIf.Service svc, final Messages.flsmsgT msg) {
        if (!msg.hasMsgId()) {
            return;
        }
        if (!msg.hasMeasure()) {
            return;
        }
        if (msg.getDevId() != getDeviceId()) {
            return;
        }
        // pollAndWait holds this lock while sending, so a reply that arrives at once blocks here
        // until wait releases the lock and cannot be lost.
        synchronized (stateSyncObject) {
            state = msg.getMeasure();
            stateSyncObject.notify();
        }
    }

    protected boolean pollState() {
        try {
            final Messages.flsmsgT msg = getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.getMeasure).build();
            if (sendMessageWithReply(msg, STATE_UPDATE_TIMEOUT)) {
                return true;
            } else {
                Logger.getInstance().error("Unable to poll status for device " + Integer.toString(getDeviceId()));
                return false;
            }
        } catch (final InterruptedException e) {
            Logger.getInstance().error(e);
            return false;
        }
    }

    /**
     * Returns true both when a measure arrived and when the ten-second wait simply ran out,
     * because wait does not tell the two apart; only a failed poll or an interruption gives false.
     */
    protected boolean pollAndWait() {
        synchronized (stateSyncObject) {
            if (!pollState()) {
                return false;
            }
            try {
                stateSyncObject.wait(STATE_UPDATE_TIMEOUT);
            } catch (final InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a message rebuilt from the cached measure, or null before any measure has arrived.
     */
    public Messages.measureT getLastKnownState() {
        if (state != null) {
            return Messages.measureT.newBuilder(state).build();
        }
        return null;
    }

    protected abstract Object getDeviceState();

    /**
     * Returns null when the poll fails; otherwise returns getDeviceState, which may still hold the
     * previous measure if the wait timed out.
     */
    public Object readDeviceState() {
        if (!pollAndWait()) {
            return null;
        }
        return getDeviceState();
    }

    public Messages.flsmsgT.Builder getDeviceMessageWithIdBuilder(final Messages.flsmsgT.msgIdT msgT) {
        final FlsDriver comm = FlsDriver.getInstance();
        return comm.getMessageWithIdBuilder(msgT).setDevId(getDeviceId());
    }

    public boolean isAlive() {
        return _alive;
    }

    private void setDead() {
        _alive = false;
    }

    /**
     * Restituisce {@code true} se il device supporta configurazione e impostazione dati.
     */
    public abstract boolean isManageable();

    /**
     * Stops measure listening before marking the device dead and handing over to the parent's
     * dispose.
     */
    @Override public void dispose() {
        disableMeasureListening();
        setDead();
        super.dispose();
    }

    /**
     * Verifica la compatibilita' del firmware (codice e versione) con il device.
     */
    public abstract boolean isFirmwareCompatible(FirmwarePackage fw, boolean strict);

    /**
     * Scarica il firmare al dispositivo
     */
    public abstract boolean downloadFirmware(FirmwarePackage fw);
}
