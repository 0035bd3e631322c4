/*
 * Runnable that calls one of two MainActivity actions with an argument: mode 1 launches the
 * document picker for a MIME type array, and mode 2 reads a document sent by another app, strictly
 * and without an extension filter.
 */
package task;

import android.net.Uri;

import ink.papercraft.app.MainActivity;

import java.util.Collections;

public final class ActivityArgTask implements Runnable {

    static final int LAUNCH_OPEN_DOCUMENT = 1;

    public final MainActivity activity;
    public final int mode;
    public final Object arg;

    public ActivityArgTask(MainActivity activity, int mode, Object arg) {
        this.activity = activity;
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        if (mode == LAUNCH_OPEN_DOCUMENT) {
            MainActivity.launchOpenDocument(activity, (String[]) arg);
        } else {
            activity.readAndSendFile((Uri) arg, Collections.emptySet(), true);
        }
    }
}
