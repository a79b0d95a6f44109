/*
 * Base for a device configuration that stages field edits and downloads them to the device. Edits
 * go into newValues under its own lock. downloadToDevice hands the whole map to the subclass and,
 * on success, either moves the edits to changedValues for a temporary write or clears
 * changedValues for a persistent one. It then resets the device if a reset was flagged and can
 * refresh the configuration. A listener that registers after a configuration has arrived is
 * notified at once.
 */
package it.renletec.fls;

import flssvc.Messages;

import it.renletec.connector.DeviceConfig;
import it.renletec.connector.DeviceConfigListener;
import it.renletec.connector.MessageListener;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FlsDeviceConfig<DF, CT> implements MessageListener<Messages.flsmsgT>, DeviceConfig {

    public static class BadDeviceException extends Exception {

        private static final long serialVersionUID = 1L;

    }

    protected FlsDevice dev;
    protected boolean configChanged = false;
    protected boolean needsReset = false;
    protected List<DeviceConfigListener<FlsDevice>> cfgListeners = new CopyOnWriteArrayList<DeviceConfigListener<FlsDevice>>();
    protected boolean configReceived = false;
    /**
     * newValues holds edits not yet sent; changedValues holds fields sent without persisting,
     * which isFieldChanged reports.
     */
    protected HashMap<DF, Object> newValues = new HashMap<DF, Object>();
    protected HashMap<DF, Object> changedValues = new HashMap<DF, Object>();
    protected CT rawConfig = null;

    public FlsDeviceConfig(final FlsDevice dev) {
        this.dev = dev;
    }

    public abstract void start();

    public abstract void stop();

    /**
     * A new listener is called back immediately when configReceived is already true, so late
     * registrants still get the current configuration; duplicates are ignored.
     */
    public void registerConfigChanged(final DeviceConfigListener<FlsDevice> listener) {
        if (!cfgListeners.contains(listener)) {
            cfgListeners.add(listener);
            if (configReceived() == true) {
                listener.configurationChanged(this, dev);
            }
        }
    }

    public void unregisterConfigChanged(final DeviceConfigListener<FlsDevice> listener) {
        if (cfgListeners.contains(listener)) {
            cfgListeners.remove(listener);
        }
    }

    public abstract void update();

    @Override
    public boolean configReceived() {
        return configReceived;
    }

    public abstract boolean sendConfig(CT config);

    protected abstract void configUpdated(CT config);

    protected void setNeedsReset() {
        needsReset = true;
    }

    protected void clearNeedsReset() {
        needsReset = false;
    }

    public boolean needsReset() {
        return needsReset;
    }

    public void setNewFieldValue(final DF key, final Object v) {
        synchronized (newValues) {
            newValues.put(key, v);
        }
    }

    public void clearNewFieldValue(final DF key) {
        synchronized (newValues) {
            newValues.remove(key);
        }
    }

    public boolean isFieldChanged(final DF field) {
        return changedValues.containsKey(field);
    }

    protected abstract boolean implDownloadToDevice(final HashMap<DF, Object> values, boolean persistent);

    /**
     * The subclass call and the map updates run under the newValues lock, so edits made meanwhile
     * wait, while the reset and refresh run after the lock is released. On failure nothing is
     * cleared and the edits stay staged for a retry.
     */
    public boolean downloadToDevice(final boolean persistent, final boolean refresh) {
        boolean res;
        synchronized (newValues) {
            res = implDownloadToDevice(newValues, persistent);
            if (res == true) {
                if (persistent) {
                    changedValues.clear();
                } else {
                    changedValues.putAll(newValues);
                }
                newValues.clear();
            }
        }
        if (res) {
            // The result of hwReset is not checked, and the flag is cleared either way.
            if (needsReset()) {
                dev.hwReset();
                clearNeedsReset();
            }
            if (refresh) {
                update();
            }
            return true;
        }
        return false;
    }

    public boolean downloadToDevice(final boolean persistent) {
        return downloadToDevice(persistent, true);
    }

    /**
     * Non-persistent download that refreshes afterwards and discards the result.
     */
    public void downloadToDevice() {
        downloadToDevice(false);
    }

    protected void notifyConfigurationChanged() {
        for (final DeviceConfigListener<FlsDevice> lst : cfgListeners) {
            lst.configurationChanged(this, dev);
        }
    }

    public abstract boolean resetFactoryDefaults();

    public CT getRawConfig() {
        return rawConfig;
    }

    /**
     * True while edits are staged and not yet downloaded.
     */
    public boolean isConfigDirty() {
        return !newValues.isEmpty();
    }

    @Override
    public void dispose() {
        stop();
    }

}
