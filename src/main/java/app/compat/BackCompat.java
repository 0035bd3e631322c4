/*
 * Helpers for the platform back-callback and share-intent calls: a cast to OnBackInvokedCallback,
 * a typed read of EXTRA_STREAM as a Uri, and registration of a back callback at overlay priority.
 */
package app.compat;

import android.content.Intent;
import android.net.Uri;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {
    public static OnBackInvokedCallback asBackCallback(Object callback) {
        // Throws ClassCastException when the object is not an OnBackInvokedCallback.
        return (OnBackInvokedCallback) callback;
    }

    public static Object getStreamExtra(Intent intent) {
        // Yields null when the intent carries no stream extra.
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}
