/*
 * Stand-in for the device platform, which no registry serves: its timer service. Type 0 notifies once after
 * period ms, type 1 every period ms; adding a listener and event again replaces its schedule.
 */
package com.prosyst.util.timer;

public interface Timer {

	void addNotifyListener(TimerListener listener, int priority, int type, long period, int event);

	void removeListener(TimerListener listener, int event);
}
