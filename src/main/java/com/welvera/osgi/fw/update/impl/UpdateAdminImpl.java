/*
 * Checks for, announces and downloads software updates as an OSGi component. Activation reads
 * framework properties, builds a manifest reader and a downloader from the component
 * configuration, restores the update mode from persistence and registers a platform-state
 * listener. The timer callback, the startup check and external calls then run processUpdate on a
 * single worker thread. processUpdate fetches the manifest and compares its version with the
 * running version and its size with maxFileSize. It then either downloads the file or records it
 * and waits, depending on the mode and on whether installation is forced. Every status change is
 * written into the shared status object and posted through EventAdmin.
 */
package com.welvera.osgi.fw.update.impl;

import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.update.UpdateAdmin;
import com.welvera.osgi.fw.update.UpdateEvent;
import com.welvera.osgi.fw.update.UpdateInfo;
import com.welvera.osgi.fw.update.UpdateMode;
import com.welvera.osgi.fw.update.UpdateStatus;
import com.welvera.osgi.fw.update.VersionInfo;
import com.welvera.osgi.fw.update.exception.UpdateError;
import com.welvera.osgi.fw.update.exception.UpdateException;
import com.welvera.osgi.fw.update.utils.EventObject;
import com.welvera.osgi.fw.utils.software.Version;
import com.prosyst.mbs.services.platform.PlatformStateListener;
import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, metatype = true, label = "Update Admin")
@Service
@Properties({
		// Default values: a check period of 21600000 ms is six hours, a retry period of 300000 ms
		// is five minutes, a download timeout of 3*60*1000 is 180000 ms, and a max file size of
		// 209715200 bytes is 200 MiB (200 x 1024 x 1024).
		@Property(label = "updateadmin.checkonstartup", description = "True check update on startup, False otherwise", name = "updateadmin.checkonstartup", boolValue = true),
		@Property(label = "updateadmin.checkperiod", description = "The check update period in ms", name = "updateadmin.checkperiod",longValue=21600000L),
		@Property(label = "updateadmin.downloadretryperiod", description = "The delay between two update tries", name = "updateadmin.downloadretryperiod",longValue=300000L),
		@Property(label = "updateadmin.downloadretrycount", description = "Number of download tries for update", name = "updateadmin.downloadretrycount",intValue=3), 
        @Property(label = "updateadmin.downloadpath", description = "The download folder path", name = "updateadmin.downloadpath", value = "/tmp/update/download"),
        @Property(label = "updateadmin.downloadtimeout", description = "The timeout value for downloading file", name = "updateadmin.downloadtimeout", intValue = 3*60*1000), 
        @Property(label = "updateadmin.installationpath", description = "The installation folder path", name = "updateadmin.installationpath", value = "/tmp/update/install"),
		@Property(label = "updateadmin.manifestname", description = "The manifest file name", name = "updateadmin.manifestname", value = "manifest.json"),
		@Property(label = "updateadmin.maxfilesize", description = "The max update file size in o", name = "updateadmin.maxfilesize", longValue=209715200L),
		@Property(label = "updateadmin.platformstatefile", description = "The path where the creation file has to be created", name = "updateadmin.platformstatefile", value = "/tmp/update/platformstate/started") })
public class UpdateAdminImpl implements UpdateAdmin, TimerListener {
	
	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	ConfigurationAdmin configAdmin;
	// Schedules the periodic update check through refreshTimerProperty and refreshUpdateMode, and
	// has this component removed as a listener on deactivation.
	@Reference
	Timer timerService;
	// The single worker slot: runInAThread starts a new thread here only when it is null or no
	// longer alive, otherwise the new request is dropped.
	Thread updateThread;
	@Reference
	EventAdmin eventAdmin;
	@Reference
	PersistenceService persistenceService;

	private ManifestReader manifestReader;
	private UpdateDownloader updateDownloader;
	private ServiceRegistration pltEvtServiceRegistration;
	// True when the framework property is absent; when false, activate builds no reader or
	// downloader and modified does nothing.
	private Boolean isUpdateEnabled;
	protected Version currentSoftwareVersion;
	private String productCode;
	private BundleContext bundleContext;
	// Shared mutable status; getUpdateInfo hands out this same object, so callers see the changes
	// refreshCurrentStatus makes afterwards.
	private UpdateInfo status;
	private UpdateMode currentUpdateMode = UpdateMode.AUTOMATIC;
	// Zero until the first refreshTimerProperty call, so any positive first period differs from it
	// and schedules the timer.
	private long currentTimerPeriod = 0;
	private long maxFileSize = 209715200L;
	private Boolean authenticationEnabled = false;
	private String updateBaseUrl;
	private String authenticationLogin;
	private String authenticationPassword;
	private Boolean trustAllCertificates = false;
	// Manifest announced as available but not yet downloaded; processUpdate clears it when a check
	// finds nothing newer or the file too big, and stopUpdate and isDifferentFromLast consult it.
	private VersionInfo lastManifest;
	// statuses in which a new update process may be started
	private final List<UpdateStatus> processStatus = Arrays.asList(UpdateStatus.IDLE,UpdateStatus.DONE,
																		UpdateStatus.FAILED,UpdateStatus.GETTINGMANIFEST,
																		UpdateStatus.WAITING,UpdateStatus.CANCELED,
																		UpdateStatus.MANIFEST_FAILED);

	// Order matters: the status object must exist before anything refreshes it. readProperties
	// must set productCode, the credentials and isUpdateEnabled before getProperties copies them.
	// The reader and downloader must exist before initFromProperties schedules the timer, because
	// its callback uses them.
	@Activate
	protected void activate(ComponentContext ctxt, Map<String, Object> map) {
		logger.debug("UpdateAdmin activation");
		this.bundleContext = ctxt.getBundleContext();
		this.status = new UpdateInfo(DateTime.now(),0,UpdateStatus.IDLE);
		readProperties();
		// Registered whether or not updates are enabled; deactivate unregisters it.
		registerEventListener((String)map.get("updateadmin.platformstatefile"));
		if(this.isUpdateEnabled) {
			logger.debug("UpdateAdmin: the update is enabled, check if an update is available");
			Map<String, Object> properties = getProperties(map);
			this.manifestReader = new ManifestReader(properties);
			this.updateDownloader = new UpdateDownloader(properties);
			// Must precede initFromPersistence, because refreshUpdateMode reschedules the timer
			// with currentTimerPeriod, which is only set here.
			initFromProperties(map);
			initFromPersistence();
			//let the user choose to check update or not
			if((Boolean) map.get("updateadmin.checkonstartup")) {
				logger.debug("UpdateAdmin: check update on startup.");
				runProcessUpdateInAThread();
			}
		} else {
			logger.debug("UpdateAdmin: the UdapteAdmin is not enabled, change the prs properties in order to activate it");
		}

	}

	// Only pushes the new configuration to the existing reader and downloader and reschedules the
	// timer if the period changed; framework properties and the persisted mode are not read again.
	@Modified
	protected void modified(ComponentContext ctxt, Map<String, Object> map) {
		if(this.isUpdateEnabled) {
			Map<String, Object> properties = getProperties(map);
			this.manifestReader.updateConfiguration(properties);
			this.updateDownloader.updateConfiguration(properties);
			initFromProperties(map);
		}
	}

	// Interrupting the worker only stops work that reacts to interruption; the timer listener and
	// the platform-state service are then removed.
	@Deactivate
	protected void deactivate(ComponentContext ctxt, Map<String, Object> map) {
		logger.debug("UpdateAdmin deactivation");
		if(this.updateThread != null) {
			this.updateThread.interrupt();
			this.updateThread = null;
		}
		this.timerService.removeListener(this, 0);
		unregisterEventListener();
	}

	// Copies the component configuration and overlays the values cached by readProperties, so
	// those keys always carry the framework values even when the configuration also sets them.
	private Map<String, Object> getProperties(Map<String, Object> map) {
		Map<String, Object> properties = new HashMap<String, Object>(map);
		properties.put("model.name", this.productCode);
		properties.put("welvera.authentication.enabled", this.authenticationEnabled);
		properties.put("welvera.authentication.login", this.authenticationLogin);
		properties.put("welvera.authentication.password", this.authenticationPassword);
		properties.put("welvera.encryption.trustallcertificates", this.trustAllCertificates);
		properties.put("updateadmin.httpbaseurl", this.updateBaseUrl);
		return properties;
	}

	private void initFromProperties(Map<String, Object> map) {
		refreshTimerProperty((long) map.get("updateadmin.checkperiod"));
		this.maxFileSize = (long) map.get("updateadmin.maxfilesize");
	}

	// Falls back to the default mode when the entity cannot be read, lacks the update node, or the
	// node fails to parse. With nothing persisted, the default AUTOMATIC equals the initial
	// currentUpdateMode, so refreshUpdateMode changes nothing and sends no event.
	private void initFromPersistence() {
		/*
		 * UpdateMode initialization: read the persisted value, falling back
		 * to the default value
		 */
		Map<String, Map<String, Object>> configuration = null;

		UpdateMode updateMode = UpdateConfiguration.PROP_UPDATE_MODE_DEFAULT_VALUE;

		try {

			configuration = this.persistenceService.getEntity(UpdateConfiguration.CONFIGURABLE_TYPE,
					UpdateConfiguration.CONFIGURATION_NODE);
		} catch (final PersistenceException e) {

			logger.debug("UpdateAdmin: Failed to get configuration from persistence.", e);

		}

		// The returned map is keyed by node name; only the inner map of the UpdateAdmin node is
		// parsed.
		if (configuration != null && configuration.containsKey(UpdateConfiguration.CONFIGURATION_NODE)) {
			final UpdateConfiguration config = new UpdateConfiguration();
			try {

				config.fromMap(configuration.get(UpdateConfiguration.CONFIGURATION_NODE));
				updateMode = config.getUpdateMode();

			} catch (final PersistenceException e) {

				logger.debug("UpdateAdmin: The UpdateAdmin configuration is can not be read.", e);

			}
		} 
		logger.debug("UpdateAdmin: initialize update mode from persistence with value: {0}.", updateMode);
		try {

			refreshUpdateMode(updateMode);

		} catch (final IllegalArgumentException iae) {
			logger.error("UpdateAdmin: An error occured while trying to read UpdateMode property:" + updateMode, iae);
		}
	}

	// Failures are only logged, so a mode set through setUpdateMode still takes effect in memory
	// but may fall back to the persisted or default value on the next activation.
	private void saveToPersistence(UpdateConfiguration updateConfiguration) {
		try {
			this.persistenceService.addOrUpdateEntity(updateConfiguration);
		} catch (final PersistenceException e) {
			logger.error("An error occured while trying to save property to peristence.", e);
		}
	}


	// Registers with the timer only when the period changes; for example, 21600000 followed by
	// 21600000 again registers once.
	private void refreshTimerProperty(long period) {
		assert (period > 0): "UpdateAdmin: The timer period can't be inferior to zero.";
		if(period != this.currentTimerPeriod) {
			logger.debug("UpdateAdmin: refresh timer period: {0}ms, check on startup: {1}", period);
			this.timerService.addNotifyListener(this,1,1,period,0);
			this.currentTimerPeriod = period;
		}
	}

	// Does nothing when updates are disabled or the mode is unchanged. AUTOMATIC and ON_DEMAND
	// keep the periodic check scheduled at currentTimerPeriod, and any other mode, such as NEVER,
	// removes it.
	private void refreshUpdateMode(UpdateMode updateMode) {
		logger.debug("UpdateAdmin: refresh update mode from:{0} to {1}", this.currentUpdateMode.toString(),updateMode.toString());
		if(this.isUpdateEnabled && this.currentUpdateMode != updateMode) {
			if(updateMode == UpdateMode.AUTOMATIC || updateMode == UpdateMode.ON_DEMAND) {
				this.timerService.addNotifyListener(this,1,1,this.currentTimerPeriod,0);
			} else {
				this.timerService.removeListener(this, 0);
			}
			this.currentUpdateMode = updateMode;
			// getProperties reads currentUpdateMode when sendEvent calls it, right after the
			// assignment above, so the event carries the new mode's integer value.
			sendEvent(UpdateEvent.CONFIGURATIONCHANGED, new EventObject() {
				@Override
				public Map<String, Object> getProperties() {
					Map<String,Object> properties = new HashMap<>();
					properties.put("mode", UpdateAdminImpl.this.currentUpdateMode.getIntValue());
					return properties;
				}
			});
		}
	}

	private void registerEventListener(String filePath) {
		assert (filePath != null && !filePath.isEmpty()): "The file path can not be null or empty";
		this.pltEvtServiceRegistration = this.bundleContext.registerService(PlatformStateListener.class.getName(),
				new PlatformStateEventListener(filePath,this,this.timer), null);
	}

	private void unregisterEventListener() {
		if(this.pltEvtServiceRegistration != null) {
			this.pltEvtServiceRegistration.unregister();
			this.pltEvtServiceRegistration = null;
		}
	}

	// Boolean.parseBoolean(null) is false, so an absent authentication or certificate flag means
	// disabled, while an absent enable flag means enabled. The password appears only as **** in
	// the debug log.
	private void readProperties() {
		this.productCode = this.bundleContext.getProperty("model.name");
		this.currentSoftwareVersion = new Version(this.bundleContext.getProperty("com.welvera.application.version"));
		this.updateBaseUrl = this.bundleContext.getProperty("updateadmin.httpbaseurl");
		if(this.updateBaseUrl == null) {
			this.updateBaseUrl = "https://updates.example/releases/";
		}
		String updateEnabled = this.bundleContext.getProperty("updateadministrator.enabled");
		this.isUpdateEnabled = (updateEnabled == null) ? true : Boolean.parseBoolean(updateEnabled);
		this.authenticationEnabled = Boolean.parseBoolean(bundleContext.getProperty("welvera.authentication.enabled"));
		this.authenticationLogin = this.bundleContext.getProperty("welvera.authentication.login");
		this.authenticationPassword = this.bundleContext.getProperty("welvera.authentication.password");
		this.trustAllCertificates = Boolean.parseBoolean(this.bundleContext.getProperty("welvera.encryption.trustallcertificates"));
		logger.debug("UpdateAdmin read properties productCode:{0}, currentSoftwareVersion:{1}, isUpdateEnabled:{2}, authenticationEnabled:{3}, login:{4},password:{5}",
				productCode,currentSoftwareVersion.get(),isUpdateEnabled,authenticationEnabled,authenticationLogin,
				authenticationPassword == null ? null : "****");
	}

	@Override
	public UpdateMode getUpdateMode() {
		logger.debug("UpdateAdmin: getUpdateMode called.");
		return this.currentUpdateMode;
	}

	@Override
	public void setUpdateMode(UpdateMode updateMode) {
		logger.debug("UpdateAdmin: setUpdateMode called:{0}.", updateMode.name());
		refreshUpdateMode(updateMode);
		saveToPersistence(new UpdateConfiguration(updateMode));
	}

	@Override
	public void launchUpdate(Boolean skipWait) {
		// Runs the forced path on the worker thread; if a worker is still alive, this request is
		// dropped.
		runInAThread(new Runnable() {
			
			@Override
			public void run() {
				logger.debug("UpdateAdmin: Launch update by external call.");
				launchUpdate();
			}
		});
	}
	
	@Override
	public void stopUpdate() {
		if(this.status.getStatus() == UpdateStatus.DOWNLOADING) {
			if(this.updateThread != null) {
				this.updateThread.interrupt();
			}
			// Keeping WAITING lets an ON_DEMAND user relaunch the known update; every other case
			// goes back to IDLE.
			if(this.currentUpdateMode == UpdateMode.ON_DEMAND && this.lastManifest != null) {//an update is still known, wait for it
				refreshCurrentStatus(UpdateStatus.WAITING);
			} else {//set the status to default value
				refreshCurrentStatus(UpdateStatus.IDLE);
			}
		}
	}

	@Override
	public UpdateInfo getUpdateInfo() {
		return this.status;
	}

	@Override
	public VersionInfo getLastManifest() {
		logger.debug("UpdateAdmin: checkUpdate called");
		return lastManifest;
	}

	// processUpdate(true) downloads a newer manifest even in ON_DEMAND mode, where a timer check
	// would only announce it.
	private void launchUpdate() {
		if(currentUpdateMode != UpdateMode.NEVER) {
			processUpdate(true);
		}
	}

	@Override
	public void timer(int timerId) {
		logger.debug("UpdateAdmin: timer callback");
		runProcessUpdateInAThread();
	}

	// Runs only when the mode is not NEVER and the current status is in processStatus, so a call
	// during STARTED or DOWNLOADING does nothing. The size test is strict: 209715199 bytes passes
	// the default limit, while 209715200 is treated like an older version, clearing lastManifest
	// and returning to IDLE.
	protected void processUpdate(boolean forceInstallation) {
		logger.debug("UpdateAdmin: start update process, current status:{0}, update mode:{1}", 
										this.status.toString(), this.currentUpdateMode.toString());
		if(this.currentUpdateMode != UpdateMode.NEVER && processStatus.contains(this.status.getStatus())) {
			
			try {
				// Stamped before the manifest request, so the timestamp records each attempt,
				// including failed ones.
				this.status.setLastUpdate(DateTime.now());
				refreshCurrentStatus(UpdateStatus.GETTINGMANIFEST);
				VersionInfo versionInfo = this.manifestReader.getManifest();
				// MANIFEST_FAILED is in processStatus, so the next tick or call tries again.
				if(versionInfo == null) {
					logger.debug("UpdateAdmin: get manifest returns null.");
					refreshCurrentStatus(UpdateStatus.MANIFEST_FAILED);
				} else {
					
					logger.debug("UpdateAdmin: manifest retrieved check versions, version:{0}, date:{1}", versionInfo.getVersion(), versionInfo.getDate());
					
					//start update process only if the downloaded software is more recent than the actual one
					if(isGreaterThanCurrent(versionInfo) && versionInfo.getSize() < this.maxFileSize) {
						
						// Downloads in AUTOMATIC mode or when forced; in any other mode the
						// manifest is only recorded and the status waits.
						if(this.currentUpdateMode == UpdateMode.AUTOMATIC || forceInstallation) {
							launchDownload(versionInfo);
						} else {
							updateVersionInfo(versionInfo);
						}
						
					} else {
						
						this.lastManifest = null;
						refreshCurrentStatus(UpdateStatus.IDLE);
						logger.debug("The update file won't be downloaded as the version is inferior or the oversized. Version={0}, Size={1}",versionInfo.getVersion(),versionInfo.getSize().toString());
						
					}
				}
			} finally {
				logger.debug("UpdateAdmin: update process ended, current status:{0}", this.status);
			}
		}
	}

	// AVAILABLE is posted only when the manifest differs from lastManifest, so repeated ticks do
	// not repeat the event, but the status is set to WAITING every time.
	private void updateVersionInfo(VersionInfo versionInfo) {
		if(isDifferentFromLast(versionInfo)) {
			this.lastManifest = versionInfo;
			sendEvent(UpdateEvent.AVAILABLE,versionInfo);
		}
		refreshCurrentStatus(UpdateStatus.WAITING);
	}

	// STARTED and DOWNLOADING are set back to back, each posting events, before the blocking
	// download. UNKNOWN_ERROR maps to FAILED and any other UpdateError to CANCELED. Only
	// UpdateException is caught, so any other exception leaves the status at DOWNLOADING.
	private void launchDownload(VersionInfo versionInfo) {
		try {
			
			logger.debug("UpdateAdmin: launch update file download");
			refreshCurrentStatus(UpdateStatus.STARTED);
			//download update file
			refreshCurrentStatus(UpdateStatus.DOWNLOADING);
			boolean updated = this.updateDownloader.getUpdate(versionInfo.getFileUrl(), versionInfo.getMd5());
			refreshCurrentStatus(updated ? UpdateStatus.DONE : UpdateStatus.FAILED);
			
		} catch (UpdateException uE) {
			
			if(uE.getUpdateError() == UpdateError.UNKNOWN_ERROR) {
				refreshCurrentStatus(UpdateStatus.FAILED);
				logger.error("UpdateAdmin: the update failed.", uE);
			} else {
				refreshCurrentStatus(UpdateStatus.CANCELED);
				logger.debug("UpdateAdmin: the update was canceled.", uE);
			}
			
		} finally {
			logger.debug("UpdateAdmin: download process ended, current status:{0}",this.status);
		}
	}

	// Carries the running version under server.version.label, not the downloaded one; the topic
	// ends with the status's string form.
	private void sendEventWithVersion(UpdateStatus status) {
		Map<String, Object> props = new HashMap<>();
		props.put("server.version.label", this.currentSoftwareVersion.get());
		this.eventAdmin.postEvent(new Event("com/welvera/services/update/UpdateEvent/" + status, props));
	}
	
	// STARTED posts only a STARTED event. DONE, FAILED and CANCELED fall through, posting the
	// versioned event and then STATECHANGED. Every other status posts only STATECHANGED.
	private void refreshCurrentStatus(UpdateStatus newStatus) {
		this.status.setStatus(newStatus);
		switch (newStatus) {
		case STARTED:
			sendEvent(UpdateEvent.STARTED,this.status);
			break;
		case DONE:
		case FAILED:
		case CANCELED:
			sendEventWithVersion(newStatus);
		default:	
			sendEvent(UpdateEvent.STATECHANGED,this.status);				
		}		
	}

	private void sendEvent(UpdateEvent eventKind, EventObject objectToSend) {
		// The topic suffix is the enum constant name; postEvent delivers asynchronously, so this
		// call does not wait for handlers.
		this.eventAdmin.postEvent(new Event("com/welvera/services/update/UpdateEvent/" + eventKind.name(), objectToSend.getProperties()));
	}

	// Returns true when a new worker was started, false when the existing one is still alive and
	// the runnable was dropped.
	private synchronized boolean runInAThread(Runnable methodToRun) {
		assert (methodToRun != null) : "The runnable can not be null";
		logger.debug("Update Admin: run code into a thread.");
		if(this.updateThread == null || !this.updateThread.isAlive()) {
			this.updateThread = new Thread(methodToRun,"UpdateAdmin thread");
			this.updateThread.start();
			return true;
		} else {
			logger.debug("Update Admin: A thread is alredy running so nothing is done.");
			return false;
		}
	}

	private boolean runProcessUpdateInAThread() {
		return runInAThread(new Runnable() {

			@Override
			public void run() {
				logger.debug("UpdateAdmin: the timer has been called, check for upadte in a dedicated thread");
				processUpdate(false);
			}
		});
	}


	@Override
	public void checkUpdate() {
		if(this.manifestReader != null) {
			VersionInfo versionInfo = this.manifestReader.getManifest();
			if(isDifferentFromLast(versionInfo) && isGreaterThanCurrent(versionInfo)) {
				sendEvent(UpdateEvent.AVAILABLE,versionInfo);
			}
		}
	}
	
	private boolean isGreaterThanCurrent(VersionInfo versionInfo) {
		// A null manifest counts as not newer; otherwise its version string is parsed into a
		// Version and compared with the running one.
		return versionInfo == null ? false :  (new Version(versionInfo.getVersion()).compareTo(this.currentSoftwareVersion) > 0); 
	}
	
	private boolean isDifferentFromLast(VersionInfo versionInfo) {
		// A null manifest counts as not different, so no event is sent for a missing manifest.
		return versionInfo == null ? false : versionInfo.compareTo(this.lastManifest) != 0;
	}

	/**
	 * @param configAdmin the configAdmin to set
	 */
	protected void bindConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	protected void unbindConfigAdmin(ConfigurationAdmin admin) {
		// Clears the field only if the departing service is the one held, so unbinding an old
		// instance after a replacement was bound keeps the new one.
		if (this.configAdmin == admin) {
			this.configAdmin = null;
		}
	}

	/**
	 * @param timerService the timerService to set
	 */
	protected void bindTimerService(Timer timerService) {
		this.timerService = timerService;
	}

	protected void unbindTimerService(Timer timer) {
		if (this.timerService == timer) {
			this.timerService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if(this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}
	/**
	 * @param persistenceService the persistenceService
	 */
	protected void bindPersistenceService(final PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(final PersistenceService service) {
		if (this.persistenceService == service) {
			this.persistenceService = null;
		}
	}
	
	// A second timer reference, separate from timerService; it is only passed to the
	// platform-state listener when activate registers it.
	@Reference
	private Timer timer;
	
	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	protected void unbindTimer(Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}

}
