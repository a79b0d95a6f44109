/*
 * Keeps the boot data a device reports and drives firmware download over the device's
 * request/reply channel. Boot data reports matched by cfgFilter are decoded into the fw* fields by
 * configUpdated, while CRC reports matched by crcFilter store a value in _ccrc32 and wake
 * checkFirmware through the _ccrcnotif monitor. Replies reach msgReceived only after start
 * registers both filters, and stop removes them. downloadFirmware runs erase, write, activate and
 * CRC check in that order and stops at the first step that returns false.
 */
package it.renletec.mboot;

import com.google.protobuf.ByteString;

import flssvc.Messages;

import it.renletec.connector.CommIf;
import it.renletec.connector.MessageFilter;
import it.renletec.fls.FirmwarePackage;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDeviceConfig;
import it.renletec.fls.FlsDriver;
import it.renletec.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * MBoot configuration class
 *
 */
public class MBootConfig extends FlsDeviceConfig<MxxxDataField, Messages.bootAppDataT> {
    /**
     * Serializes update and sendConfig so only one boot data request waits for its reply at a
     * time.
     */
    private Object synchObj = new Object();

    /**
     * Both filters accept any service but only this device's id and a single message id.
     */
    private MessageFilter cfgFilter;
    private MessageFilter crcFilter;
    private FlsDriver comm;

    /**
     * Last known boot data, filled by configUpdated or the protected setters; each stays 0 until a
     * report carries that field.
     */
    long fwMagic;
    long fwState;
    long fwBase;
    long fwLen;
    long fwCrc;
    long fwVer;
    long fwCode;
    
    /**
     * _ccrc32 is written by msgReceived and read by checkFirmware; _ccrcnotif is the monitor they
     * hand off on.
     */
    int _ccrc32;
    Object _ccrcnotif;

    /**
     * Create MBoot configuration object
     * 
     * @param dev Device reference
     */
    public MBootConfig(FlsDevice dev) {
        super(dev);
        _ccrcnotif = new Object();
    	comm = FlsDriver.getInstance();
        // initialize configuration and CRC filters
        // fill filter fields with appropriate values
        cfgFilter = new MessageFilter(
        		MessageFilter.ANY_SERVICE,
        		dev.getDeviceId(),
        		null,
        		Messages.flsmsgT.msgIdT.reportBootAppData.getNumber());
        crcFilter = new MessageFilter(
        		MessageFilter.ANY_SERVICE,
        		dev.getDeviceId(),
        		null,
        		Messages.flsmsgT.msgIdT.reportFirmwareCRC.getNumber());
    }

    /**
     * Copies only the fields present in the message, so a partial report leaves the others as they
     * were; configChanged is set on every call, even when no field is present.
     */
    @Override
    protected synchronized void configUpdated(Messages.bootAppDataT data) {
        if (data.hasMagic()) {
            fwMagic = data.getMagic();
        }
        
        if (data.hasState()) {
        	fwState = data.getState();
        }
        
        if (data.hasOffset()) {
        	fwBase = data.getOffset();
        }
        
        if (data.hasLen()) {
        	fwLen = data.getLen();
        }
        
        if (data.hasCrc32()) {
        	fwCrc = data.getCrc32();
        }
        
        if (data.hasVersion()) {
        	fwVer = data.getVersion();
        }
        
        if (data.hasCode()) {
        	fwCode = data.getCode();
        }
        
        configChanged = true;
    }

    @Override
    public void msgReceived(Object sender, CommIf.Service svc, Messages.flsmsgT msg) {
    	// Both report types carry their payload in bootAppData, so a message without it is dropped
    	// before either branch.
    	if (!msg.hasBootAppData()) {
    		return;
    	}
    	
    	// reportFirmwareCRC is handled as the CRC reply. The value is stored before notify so the
    	// waiting checkFirmware sees it after waking.
    	if (msg.getMsgId().getNumber() == Messages.flsmsgT.msgIdT.reportFirmwareCRC_VALUE) {
    		_ccrc32 = msg.getBootAppData().getCrc32();
    		synchronized (_ccrcnotif) {
				_ccrcnotif.notify();
			}
    	} else {        	
        	// Pending edits in newValues are dropped because the fresh report supersedes them, and
        	// listeners are told only after the fields are decoded.
        	configReceived = true;
    		rawConfig = msg.getBootAppData();
            // remember to clear new values table
            newValues.clear();
            // and finally run our decoding function
            configUpdated(rawConfig);
            if (configChanged)
                notifyConfigurationChanged();    		
    	}
    }

    @Override
    public void start() {
        // start config and CRC filters
        comm.registerMessageListener(this, cfgFilter);
        comm.registerMessageListener(this, crcFilter);
    }

    @Override
    public void stop() {
        // and stop config and CRC filters
        comm.unregisterMessageListener(this, crcFilter);
        // Unregisters in the reverse order of start.
        comm.unregisterMessageListener(this, cfgFilter);
    }

    /**
     * Only sends the request and waits for its reply; the reported data itself arrives separately
     * through msgReceived. A timeout or an interrupt is logged and the method returns.
     */
    @Override
    public void update() {
        synchronized (synchObj) {
            try {
                // build getBootAppData request
                Messages.flsmsgT msg;
				msg = dev.getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.getBootAppData).build();
				// and send it to the device
	            if (!dev.sendMessageWithReply(msg, CommIf.TIMEOUT)) {
	                Logger.getInstance().error("Unable to get boot data for device " + Integer.toString(dev.getDeviceId()));
	            }
			} catch (InterruptedException e) {
				Logger.getInstance().error(e);
			}
        }
    }
    
    /**
     * Returns true only when the device replies within CommIf.TIMEOUT; a timeout or an interrupt
     * gives false.
     */
    @Override
    public boolean sendConfig(Messages.bootAppDataT cfg) {
    	synchronized (synchObj) {
    		// build setBootAppData message
    		Messages.flsmsgT msg = this.dev.getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.setBootAppData)
    				.setBootAppData(cfg)
    				.build();
    		// and send it to the device
    		try {
				if (dev.sendMessageWithReply(msg, CommIf.TIMEOUT)) {
					return true;
				} else {
				    Logger.getInstance().error("Unable to set boot app data for device " + Integer.toString(dev.getDeviceId()));
				    return false;
				}
			} catch (InterruptedException e) {
				Logger.getInstance().error(e);
			}
    		return false;
    	}
    }

    /**
     * Only persistent downloads are sent; otherwise nothing happens and false is returned. The
     * message is built from newValues, skipping null entries, and each value must be an Integer or
     * the cast throws.
     */
    @Override
    protected boolean implDownloadToDevice(
            HashMap<MxxxDataField, Object> values,
            boolean persistent) {
        if (persistent) {
            Messages.bootAppDataT.Builder bootDatabuilder = Messages.bootAppDataT.newBuilder();

            for (Map.Entry<MxxxDataField, Object> entry : newValues.entrySet()) {
                Object value = entry.getValue();

                if (value == null)
                    continue;

                switch (entry.getKey()) {
                case FW_MAGIC:
                    bootDatabuilder.setMagic((Integer) value);
                    break;
                    
                case FW_STATE:
                	bootDatabuilder.setState((Integer) value);
                	break;
                
                case FW_BASE:
                	bootDatabuilder.setOffset((Integer) value);
                	break;
                	
                case FW_LEN:
                	bootDatabuilder.setLen((Integer) value);
                	break;

                case FW_CRC:
                	bootDatabuilder.setCrc32((Integer) value);
                	break;

                case FW_VER:
                	bootDatabuilder.setVersion((Integer) value);
                	break;

                case FW_CODE:
                	bootDatabuilder.setCode((Integer) value);
                	break;
                }
            }

            Messages.bootAppDataT bootData = bootDatabuilder.build();
            // Local fields take the new values before sending, so they hold them even if
            // sendConfig then fails.
            configUpdated(bootData);
            
            return sendConfig(bootData);
        }

        return false;
    }

    /**
     * Always false for this device.
     */
    @Override
	public boolean resetFactoryDefaults() {
		// not supported
		return false;
	}
    
	/**
	 * @return the magic
	 */
	public long getFwMagic() {
		return fwMagic;
	}

	/**
	 * @param fwMagic the fwMagic to set
	 */
	protected void setFwMagic(long fwMagic) {
		// configChanged is raised only when the value differs; the other setters below follow the
		// same rule.
		if (this.fwMagic != fwMagic) {
			this.fwMagic = fwMagic;
			configChanged = true;
		}
	}

	/**
	 * @return the state
	 */
	public long getFwState() {
		return fwState;
	}

	/**
	 * @param fwState the fwState to set
	 */
	protected void setFwState(long fwState) {
		if (this.fwState != fwState) {
			this.fwState = fwState;
			configChanged = true;
		}
	}

	/**
	 * @return the offset
	 */
	public long getFwBase() {
		return fwBase;
	}

	/**
	 * @param fwBase the fwBase to set
	 */
	protected void setFwBase(long fwBase) {
		if (this.fwBase != fwBase) {
			this.fwBase = fwBase;
			configChanged = true;
		}
	}

	/**
	 * @return the len
	 */
	public long getFwLen() {
		return fwLen;
	}

	/**
	 * @param fwLen the fwLen to set
	 */
	protected void setFwLen(long fwLen) {
		if (this.fwLen != fwLen) {
			this.fwLen = fwLen;
			configChanged = true;
		}
	}

	/**
	 * @return the crc
	 */
	public long getFwCrc() {
		return fwCrc;
	}

	/**
	 * @param fwCrc the fwCrc to set
	 */
	protected void setFwCrc(long fwCrc) {
		if (this.fwCrc != fwCrc) {
			this.fwCrc = fwCrc;
			configChanged = true;
		}
	}

	/**
	 * @return the fwVer
	 */
	public long getFwVer() {
		return fwVer;
	}

	/**
	 * @param fwVer the fwVer to set
	 */
	protected void setFwVer(long fwVer) {
		if (this.fwVer != fwVer) {
			this.fwVer = fwVer;
			configChanged = true;
		}
	}

	/**
	 * @return the fwCode
	 */
	public long getFwCode() {
		return fwCode;
	}

	/**
	 * @param fwCode the fwCode to set
	 */
	protected void setFwCode(long fwCode) {
		if (this.fwCode != fwCode) {
			this.fwCode = fwCode;
			configChanged = true;
		}
	}

	/**
	 * relaxed accepts any package; otherwise the package code must equal the code last reported,
	 * which is 0 before any report.
	 */
	public boolean isFirmwareCompatible(FirmwarePackage fp, boolean relaxed) {
		if (relaxed)
			return true;
		return (getFwCode() == fp.getCode());
	}

	public boolean downloadFirmware(FirmwarePackage fp) {
    	/*
    	 * Just call the functions in sequence
    	 * */
		if (!eraseFirmware(fp))
			return false;
    	if (!writeFirmware(fp))
    		return false;
    	// The 10 is sent as the state field of the activation record.
    	if (!activateFirmware(fp, 10))
    		return false;
    	return checkFirmware(fp);
    }
    
    /**
     * Erases in 1024-byte requests from the package offset. For a length of 2500, requests start
     * at offset+0, +1024 and +2048, each with length 1024, and progress reads 0, 40, then 81. A
     * length of 0 sends nothing and returns true.
     */
    protected boolean eraseFirmware(FirmwarePackage fp) {
    	final int step = 1024;
    	int offset = fp.getOffset();
    	int count = fp.getLen();
    	try {
        	fp.setAction(FirmwarePackage.FirmwareAction.ACTION_ERASE);    		
    		for (int i = 0; i < count; i += step) {
            	Messages.bootAppDataT bootData = Messages.bootAppDataT.newBuilder()
            			.setOffset(offset + i)
            			.setLen(step)
            			.build();
            	Messages.flsmsgT msg = dev.getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.eraseFirmware)
		                .setBootAppData(bootData)
		                .build();
            	
		        // and send it to the device
		        if (!dev.sendMessageWithReply(msg, CommIf.TIMEOUT)) {
		            Logger.getInstance().error("Unable to erase device firmware @ " + (offset + i) + "for device " + Integer.toString(dev.getDeviceId()));
		            return false;
		        }

		        // Progress uses the chunk's start, so it stays below 100 within the loop.
		        fp.setProgress(i * 100 / count);
    		}
    		return true;
    	} catch (InterruptedException e) {
    		Logger.getInstance().error(e);
    		return false;
		}
    }
    
    /**
     * Writes 56-byte blocks, shortening the last. For a length of 120: blocks at 0 and 56 hold 56
     * bytes, the block at 112 holds 8, and progress reads 0, 46, 93.
     */
    protected boolean writeFirmware(FirmwarePackage fp) {
    	int step = 0x38;
    	int count = fp.getLen();
    	try {
        	fp.setAction(FirmwarePackage.FirmwareAction.ACTION_WRITE);
        	int i;
    		for (i = 0; i < count; i += step) {
    			// shorten the last block to the remaining data
    			if ((count - i) < step)
    				step = fp.getLen() - i;
    			Messages.fwBlockT bootData = Messages.fwBlockT.newBuilder()
    					.setOffset(fp.getOffset() + i)
    					.setData(ByteString.copyFrom(fp.getData(), i, step))
    					.build();
            	Messages.flsmsgT msg = dev.getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.writeFirmware)
		                .setFwData(bootData)
		                .build();
            	
		        // and send it to the device
		        if (!dev.sendMessageWithReply(msg, CommIf.TIMEOUT)) {
		            Logger.getInstance().error("Unable to write device firmware @ " + (fp.getOffset() + i) + "for device " + Integer.toString(dev.getDeviceId()));
		            return false;
		        }
		        fp.setProgress(i * 100 / count);
    		}
    		return true;
    	} catch (InterruptedException e) {
    		Logger.getInstance().error(e);
    		return false;
		}
    }
    
    /**
     * Sends a full boot data record taken from the package, with numTries as the state, through
     * setBootAppData.
     */
    protected boolean activateFirmware(FirmwarePackage fp, int numTries) {
    	try {
        	Messages.bootAppDataT bootData = Messages.bootAppDataT.newBuilder()
        			.setMagic(fp.getMagic())
        			.setState(numTries)
        			.setOffset(fp.getOffset())
        			.setLen(fp.getLen())
        			.setCrc32(fp.getCrc())
        			.setVersion(fp.getVer())
        			.setCode(fp.getCode())
                    .build();
        	Messages.flsmsgT msg = dev.getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.setBootAppData)
	                .setBootAppData(bootData)
	                .build();
        	
	        // and send it to the device
	        if (dev.sendMessageWithReply(msg, CommIf.TIMEOUT)) {
	            return true;
	        } else {
	            Logger.getInstance().error("Unable to activate firmware for device "
	                    + Integer.toString(dev.getDeviceId()));
	            return false;
	        }
    	} catch (InterruptedException e) {
    		Logger.getInstance().error(e);
    		return false;
		}
    }

    /**
     * Same record as activateFirmware but with state 0 and no code field.
     */
    protected boolean deactivateFirmware(FirmwarePackage fp) {
    	try {
        	Messages.bootAppDataT bootData = Messages.bootAppDataT.newBuilder()
        			.setMagic(fp.getMagic())
        			.setState(0)
        			.setOffset(fp.getOffset())
        			.setLen(fp.getLen())
        			.setCrc32(fp.getCrc())
        			.setVersion(fp.getVer())
                    .build();
        	Messages.flsmsgT msg = dev.getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.setBootAppData)
	                .setBootAppData(bootData)
	                .build();
        	
	        // and send it to the device
	        if (dev.sendMessageWithReply(msg, CommIf.TIMEOUT)) {
	            return true;
	        } else {
	            Logger.getInstance().error("Unable to activate firmware for device "
	                    + Integer.toString(dev.getDeviceId()));
	            return false;
	        }
    	} catch (InterruptedException e) {
    		Logger.getInstance().error(e);
    		return false;
		}
    }

    protected boolean checkFirmware(FirmwarePackage fp) {
    	try {
        	// Asks the device for the CRC over the package's offset and length.
        	Messages.bootAppDataT bootData = Messages.bootAppDataT.newBuilder()
        			.setOffset(fp.getOffset())
        			.setLen(fp.getLen())
                    .build();
        	Messages.flsmsgT msg = dev.getDeviceMessageWithIdBuilder(Messages.flsmsgT.msgIdT.getFirmwareCRC)
	                .setBootAppData(bootData)
	                .build();
        	
	        // and send it to the device; the monitor is held from before the send, so a CRC report
	        // that comes early waits in msgReceived until wait releases it
	        synchronized (_ccrcnotif) {
	        	// a report that never comes leaves a CRC that does not match
	        	_ccrc32 = ~fp.getCrc();
	        	if (dev.sendMessageWithReply(msg, CommIf.TIMEOUT)) {
	        		// wait for the CRC report from msgReceived
	        		_ccrcnotif.wait(CommIf.TIMEOUT);
	        		// Reached after a notify or after CommIf.TIMEOUT; compares against the package
	        		// CRC.
	        		return (fp.getCrc() == _ccrc32);
	        	} else {
	        		Logger.getInstance().error("Unable to get firmware CRC for device " + Integer.toString(dev.getDeviceId()));
	        		return false;
	        	}
	        }
    	} catch (InterruptedException e) {
    		Logger.getInstance().error(e);
    		return false;
		}
    }
}
