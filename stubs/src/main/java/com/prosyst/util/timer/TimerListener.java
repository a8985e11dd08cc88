/*
 * Stand-in for the device platform, which no registry serves: the callback of its timer service.
 */
package com.prosyst.util.timer;

public interface TimerListener {

	void timer(int event);
}
