package it.renletec.f3xx;

import com.google.protobuf.TextFormat;

import flssvc.Messages.commandT;
import flssvc.Messages.configT;
import flssvc.Messages.f3xxConfigT;
import flssvc.Messages.flsmsgT;
import it.renletec.connector.CommIf;
import it.renletec.connector.MessageFilter;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDeviceConfig;
import it.renletec.fls.FlsDriver;
import it.renletec.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * The class is responsible for device configuration management
 */
public abstract class F3xxDeviceConfig extends
		FlsDeviceConfig<F3xxDataField, configT> {

	private Object synchObj = new Object();
	private MessageFilter cfgFilter;
	private FlsDriver comm = FlsDriver.getInstance();

	/**
	 * The constructor
	 * @param dev - the device
	 */
	public F3xxDeviceConfig(FlsDevice dev) {
		super(dev);
		// Only reportConfig messages from this device id, on any service, reach msgReceived().
		cfgFilter = new MessageFilter(MessageFilter.ANY_SERVICE, dev.getDeviceId(), null, flsmsgT.msgIdT.reportConfig_VALUE);
	}	

	/* (non-Javadoc)
	 * @see it.renletec.fls.FlsDeviceConfig#start()
	 */
	@Override
	public void start() {
		comm.registerMessageListener(this, cfgFilter);		
	}

	/* (non-Javadoc)
	 * @see it.renletec.fls.FlsDeviceConfig#stop()
	 */
	@Override
	public void stop() {
		comm.unregisterMessageListener(this, cfgFilter);		
	}

	@Override
	public void update()
	{
		// Requests to the device are serialized on synchObj; each waits up to TIMEOUT ms for a
		// reply.
		synchronized (synchObj)
		{
			try {
				flsmsgT msg = dev.getDeviceMessageWithIdBuilder(flsmsgT.msgIdT.getConfig).build();
				if(!dev.sendMessageWithReply(msg, CommIf.TIMEOUT))
					Logger.getInstance().error("Unable to get config for device " +  Integer.toString(dev.getDeviceId()));
			} catch (InterruptedException e) {
				Logger.getInstance().error(e);
			}
		}
	}
	
	@Override
	public boolean sendConfig(configT cfg)
	{
		synchronized (synchObj)
		{
			flsmsgT msg = dev.getDeviceMessageWithIdBuilder(flsmsgT.msgIdT.setConfig).setConfig(cfg).build();
			try {
				if (dev.sendMessageWithReply(msg, CommIf.TIMEOUT))
					return true;
				else
					Logger.getInstance().error("Unable to set config for device " + dev.getDeviceId());
			} catch (InterruptedException e) {
				Logger.getInstance().error(e);
			}
		}
		return false;
	}

	@Override
	public void msgReceived(Object sender, CommIf.Service svc, flsmsgT msg) 
	{
		if(!msg.hasConfig())
			return;

		// Each received config replaces the raw copy and discards pending edited values before
		// listeners are told of a change.
		configReceived = true;
		rawConfig = msg.getConfig();
		newValues.clear();
		configUpdated(rawConfig);
			if(configChanged)
				notifyConfigurationChanged();
	}

	@Override
	public boolean resetFactoryDefaults() 
	{
		boolean res = false;
		synchronized (synchObj)
		{
			if(dev.sendCommand(commandT.cmdIdT.cfgReset))
			{
				// update() is called while synchObj is already held; this works because Java
				// monitors are reentrant.
				clearNeedsReset();
				update();
				res = true;
			}
		}
		return res;
	}

	/**
	 * Save flow sensor config to ascii file
	 * @param file - the configuration file
	 */
	public void saveFlsConfig(File file)
	{
		Logger.getInstance().info("Saving Config to: " + file.getName() + ".");

		F3xxDeviceConfig cfg = (F3xxDeviceConfig) dev.getConfig();

		configT msg = cfg.getRawConfig();
		
		PrintWriter out = null;
		
		try {
			out = new PrintWriter(file);
			// needed for correct dev type init
			out.write(dev.getModel().getNumber());
			TextFormat.print(msg, out);
		} catch (FileNotFoundException e) {
			Logger.getInstance().error(e);
			return;
		} catch (IOException e) {
			Logger.getInstance().error(e);
			return;
		}
		finally
		{
			if(out != null)
				out.close();
		}
	}

	/**
	 * Merges saved configuration with current one
	 * @param file - the flow sensor config file
	 * @return success or not
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws BadDeviceException - device model does not match with stored one
	 */
	public boolean mergeFlsConfig(File file) throws FileNotFoundException, IOException, BadDeviceException
	{
		F3xxDeviceConfig devCfg = (F3xxDeviceConfig) dev.getConfig();
		
		configT curCfg = devCfg.getRawConfig();

		configT.Builder builder = configT.newBuilder(curCfg);

		FileInputStream fis = new FileInputStream(file);

		InputStreamReader isr = new InputStreamReader(fis);
		// check device model
		int model = isr.read();
		// A file for another model is rejected before anything is parsed or sent.
		if(model != dev.getModel().getNumber())
		{
			isr.close();
			throw new FlsDeviceConfig.BadDeviceException();
		}
		// Fields in the file overwrite those of the current config; fields absent from the file
		// keep their current values.
		try {
			TextFormat.merge(isr, builder);
		} finally {
			isr.close();
		}
		fis.close();

		if(builder.hasF3Xx()) 
		{
			f3xxConfigT.Builder f3xxbuilder = f3xxConfigT.newBuilder(builder.getF3Xx());

			//don't import snum
			f3xxbuilder.clearSnum();

			builder.setF3Xx(f3xxbuilder.build());

			configT cfg = builder.build();

			cfg.getF3Xx().getSnum();
			boolean sent = sendConfig(cfg);
			update();
			return sent;
		}
		// Returns false, sending nothing, when the merged config holds no F3xx section.
		return false;
	}	
}
