/*
 * Stand-in for the device platform, which no registry serves: a timer service on a scheduled executor.
 */
package com.welvera.osgi.fw.platformstub.internal;

import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimerService implements Timer {

	private static final int PERIODIC = 1;

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final Map<List<Object>, ScheduledFuture<?>> schedules = new ConcurrentHashMap<>();

	@Override
	public void addNotifyListener(TimerListener listener, int priority, int type, long period, int event) {
		removeListener(listener, event);
		Runnable notify = () -> listener.timer(event);
		ScheduledFuture<?> schedule = type == PERIODIC
				? this.executor.scheduleAtFixedRate(notify, period, period, TimeUnit.MILLISECONDS)
				: this.executor.schedule(notify, period, TimeUnit.MILLISECONDS);
		this.schedules.put(Arrays.asList(listener, event), schedule);
	}

	@Override
	public void removeListener(TimerListener listener, int event) {
		ScheduledFuture<?> schedule = this.schedules.remove(Arrays.asList(listener, event));
		if (schedule != null) {
			schedule.cancel(false);
		}
	}

	public void shutdown() {
		this.executor.shutdownNow();
	}
}
