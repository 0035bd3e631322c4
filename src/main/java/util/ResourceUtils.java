/*
 * Window helpers for the main activity.
 */
package util;

import android.view.Window;

import androidx.core.view.WindowCompat;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    // Lets the content draw behind the status and navigation bars; the insets listener then tells
    // the core how much of the window the bars cover.
    public static void enableEdgeToEdge(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }
}
