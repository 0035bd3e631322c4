/*
 * Runnable that calls one of two static MainActivity actions on the given activity: mode 0 pushes
 * the initial insets, and any other mode opens the image picker.
 */
package app.compat;

import ink.papercraft.app.MainActivity;

public final class ActivityTask implements Runnable {

    // PUSH_INITIAL_INSETS = 0
    static final int PUSH_INITIAL_INSETS = 0;

    public final int mode;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (mode == PUSH_INITIAL_INSETS) {
            MainActivity.pushInitialInsets(activity);
        } else {
            MainActivity.openImagePicker(activity);
        }
    }
}
