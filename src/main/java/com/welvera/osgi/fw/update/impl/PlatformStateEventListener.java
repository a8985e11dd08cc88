/*
 * Reacts to platform state changes by posting server events through the UpdateAdminImpl's
 * eventAdmin. On state 100 it (re)creates a marker file at destinationFile and registers itself
 * with the shared Timer; when the timer calls back, it posts a STARTED event carrying the current
 * software version. On state Integer.MAX_VALUE it posts a STOPPED event instead, and other states
 * are ignored.
 */
package com.welvera.osgi.fw.update.impl;

import com.prosyst.mbs.services.platform.PlatformStateListener;
import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformStateEventListener implements PlatformStateListener, TimerListener {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Milliseconds, returned by getTimeout whatever the timer id.
     */
    private static final int TIME_TO_WAIT = 2000;
    private final String destinationFile;
    private UpdateAdminImpl updateAdmin;
    private Timer timer;

    public PlatformStateEventListener(String destinationFile, UpdateAdminImpl updateAdmin, Timer timer) {
        this.destinationFile = destinationFile;
        this.updateAdmin = updateAdmin;
        this.timer = timer;
    }
    
    public long getTimeout(int timerId) {
        //return in ms the time to wait (here a hard-coded 2 s)
        return TIME_TO_WAIT;
    }

    public void stateChanged(int state) {
        logger.debug("PlatformStateEventListener: event received={0}", state);
        switch (state) {
            case 100:
                // register the time waiter
                createFile();
                // Runs after createFile, so the marker file has already been handled before the
                // timer can fire and post STARTED.
                timer.addNotifyListener(this, 5, 0, 5000L, 1);
                break;
            case Integer.MAX_VALUE:
                // tell the event admin the server is going to stop
                updateAdmin.eventAdmin.postEvent(new Event("com/welvera/services/server/STOPPED", (Map<String, Object>) null));
                break;
        }
    }

    private void createFile() {
        // check if the file already exists
        File tmpApplyReboot = new File(destinationFile);
        // createNewFile creates nothing when the file already exists, so the existing file is
        // deleted first to get a freshly created one.
        if (tmpApplyReboot.exists()) {
            logger.debug("PlatformStateEventListener: The file already exists, remove it.");
            // simply remove it
            tmpApplyReboot.delete();
        } else {
            // create its destination folder
            File destinationFolder = tmpApplyReboot.getParentFile();
            // The folder is only checked when the file was missing, because an existing file means
            // its folder exists too.
            if (!destinationFolder.exists()) {
                if (!destinationFolder.mkdirs()) {
                    logger.error("Couldn't create dir: {0}", destinationFolder);
                }
            }
        }
        // now create the file
        try {
            logger.debug("PlatformStateEventListener: creation of the file");
            tmpApplyReboot.createNewFile();
        } catch (IOException e) {
            logger.error("PlatformStateEventListener: The file creation failed.",e);
        }
    }

    /**
     * Posts a server started event once the timer fires
     *
     **/
    public void timer(int taskCode) {
        // The version is read when the timer fires, not when the listener is registered.
        Map<String, Object> contents = new HashMap<String, Object>();
        contents.put("server.version.label", updateAdmin.currentSoftwareVersion.get());
        updateAdmin.eventAdmin.postEvent(new Event("com/welvera/services/server/STARTED", contents));
    }
}
