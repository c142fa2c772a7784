/*
 * Detects a condition that lasts too long across repeated calls and then reboots the device.
 * Callers call counting() on each occurrence and reset() when the condition clears. The first
 * counting() call records a start time, and a later call more than 300000 ms after it runs the
 * before hook, asks a root shell to reboot, runs the after hook and clears the start time.
 */
package com.wellavex.swap.eventbit;

import java.io.DataOutputStream;

public class DeviceRestartCounter {

    // 5 minutes
    private static final int INTERVAL_BETWEEN_RESTART_DEVICE = 300000;

    /**
     * Long.MAX_VALUE means no start time is recorded; both methods check this outside the lock and
     * again inside it.
     */
    private long mZeroBeaconTimer = Long.MAX_VALUE;
    private Object mZeroBeaconTimerLock = new Object();
    private Runnable mBeforeRestart;
    private Runnable mAfterRestart;

    public DeviceRestartCounter(Runnable beforeRestart, Runnable afterRestart) {
        mBeforeRestart = beforeRestart;
        mAfterRestart = afterRestart;
    }

    public void counting() {
        if (mZeroBeaconTimer == Long.MAX_VALUE) {
            synchronized (mZeroBeaconTimerLock) {
                if (mZeroBeaconTimer == Long.MAX_VALUE) {
                    mZeroBeaconTimer = System.currentTimeMillis();
                }
            }
        } else {
            // Example: a start at t=1000 and a call at t=301000 differ by exactly 300000, so
            // nothing happens; a call at t=301001 triggers the restart.
            if (System.currentTimeMillis() - mZeroBeaconTimer > INTERVAL_BETWEEN_RESTART_DEVICE) {
                synchronized (mZeroBeaconTimerLock) {
                    if (System.currentTimeMillis() - mZeroBeaconTimer > INTERVAL_BETWEEN_RESTART_DEVICE) {
                        if (mBeforeRestart != null) mBeforeRestart.run();

                        doRestart();

                        if (mAfterRestart != null) mAfterRestart.run();

                        // Clearing the stamp makes the next counting() call start a new interval
                        // rather than restart again.
                        mZeroBeaconTimer = Long.MAX_VALUE;
                    }
                }
            }
        }
    }

    public void reset() {
        if (mZeroBeaconTimer != Long.MAX_VALUE) {
            synchronized (mZeroBeaconTimerLock) {
                if (mZeroBeaconTimer != Long.MAX_VALUE) {
                    mZeroBeaconTimer = Long.MAX_VALUE;
                }
            }
        }
    }

    protected void doRestart() {
        try {
            Process p = Runtime.getRuntime().exec("su");

            String[] cmds = { "/system/bin/reboot" };

            // Execute command
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            for (String tmpCmd : cmds) {
                os.writeBytes(tmpCmd + "\n");
            }

            // Sending exit ends the shell, which lets waitFor return.
            os.writeBytes("exit\n");
            os.flush();

            p.waitFor();
            os.close();

            p.destroy();
        } catch (Exception e) {
        }
    }
}
