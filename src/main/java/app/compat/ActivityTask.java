/*
 * Runnable that calls one of two static MainActivity actions on the given activity: mode 0 runs the
 * bridge-ready work, and any other mode launches the image picker.
 */
package app.compat;

import ink.papercraft.app.MainActivity;

public final class ActivityTask implements Runnable {

    static final int BRIDGE_READY = 0;

    public final int mode;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (mode == BRIDGE_READY) {
            MainActivity.onBridgeReadyOnUiThread(activity);
        } else {
            MainActivity.launchImagePicker(activity);
        }
    }
}
