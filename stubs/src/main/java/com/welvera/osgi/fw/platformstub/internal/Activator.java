/*
 * Stand-in for the device platform, which no registry serves: registers its timer and persistence
 * services and tells each PlatformStateListener 100 once the framework has started and
 * Integer.MAX_VALUE when the framework begins to stop, before the other bundles stop.
 */
package com.welvera.osgi.fw.platformstub.internal;

import com.prosyst.mbs.services.platform.PlatformStateListener;
import com.prosyst.util.timer.Timer;
import com.welvera.osgi.fw.persistence.service.PersistenceService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator, FrameworkListener, SynchronousBundleListener {

	private static final int STARTED = 100;

	private TimerService timer;
	private ServiceTracker<PlatformStateListener, PlatformStateListener> listeners;
	private volatile boolean started;

	@Override
	public void start(BundleContext context) {
		this.timer = new TimerService();
		context.registerService(Timer.class, this.timer, null);
		context.registerService(PersistenceService.class,
				new FilePersistenceService(context.getDataFile("persistence.ser")), null);
		this.listeners = new ServiceTracker<PlatformStateListener, PlatformStateListener>(context, PlatformStateListener.class, null) {
			@Override
			public PlatformStateListener addingService(ServiceReference<PlatformStateListener> reference) {
				PlatformStateListener listener = super.addingService(reference);
				if (Activator.this.started) {
					listener.stateChanged(STARTED);
				}
				return listener;
			}
		};
		this.started = context.getBundle(0).getState() == Bundle.ACTIVE;
		context.addFrameworkListener(this);
		context.addBundleListener(this);
		this.listeners.open();
	}

	@Override
	public void stop(BundleContext context) {
		this.listeners.close();
		this.timer.shutdown();
	}

	@Override
	public void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED) {
			this.started = true;
			notifyListeners(STARTED);
		}
	}

	@Override
	public void bundleChanged(BundleEvent event) {
		if (event.getType() == BundleEvent.STOPPING && event.getBundle().getBundleId() == 0) {
			notifyListeners(Integer.MAX_VALUE);
		}
	}

	private void notifyListeners(int state) {
		for (PlatformStateListener listener : this.listeners.getTracked().values()) {
			listener.stateChanged(state);
		}
	}
}
