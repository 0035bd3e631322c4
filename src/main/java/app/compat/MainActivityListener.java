/*
 * Adapter that routes one callback value to one of three static MainActivity handlers, selected by
 * kind, and forwards window-insets changes to the activity. The target is stored as a
 * KeyEvent.Callback, but each use casts it to MainActivity, so a listener built with any other
 * callback fails on its first call.
 */
package app.compat;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import ink.papercraft.app.MainActivity;

public final class MainActivityListener implements OnApplyWindowInsetsListener, ActivityResultCallback {

    // ACCEPT_OPEN_DOCUMENT_RESULT = 1
    static final int ACCEPT_OPEN_DOCUMENT_RESULT = 1;
    // ACCEPT_PICK_IMAGE_RESULT = 2
    static final int ACCEPT_PICK_IMAGE_RESULT = 2;

    public final int kind;
    public final KeyEvent.Callback target;

    public MainActivityListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(Object value) {
        int i = kind;
        // Kinds 1 and 2 handle open document and picked image results, and every other kind, 3
        // among them, writes the staged bytes to the created document's Uri; the value must be a Uri or null, or the cast throws.
        switch (i) {
            case ACCEPT_OPEN_DOCUMENT_RESULT:
                MainActivity.onOpenDocumentResult((MainActivity) target, (Uri) value);
                break;
            case ACCEPT_PICK_IMAGE_RESULT:
                MainActivity.onPickImageResult((MainActivity) target, (Uri) value);
                break;
            default:
                MainActivity.writeBytesToUri((MainActivity) target, (Uri) value);
                break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        MainActivity.applyWindowInsets((MainActivity) target, view, insets);
        // The same insets object is returned, so nothing is consumed here.
        return insets;
    }
}
