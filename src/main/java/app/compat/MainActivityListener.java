/*
 * Adapter that routes one callback value to one of three static MainActivity handlers, selected by
 * kind, and forwards window-insets changes to the activity.
 */
package app.compat;

import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import ink.papercraft.app.MainActivity;

public final class MainActivityListener implements OnApplyWindowInsetsListener, ActivityResultCallback {

    static final int ACCEPT_OPEN_DOCUMENT_RESULT = 1;
    static final int ACCEPT_PICK_IMAGE_RESULT = 2;

    public final int kind;
    public final MainActivity target;

    public MainActivityListener(MainActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(Object value) {
        // Kinds 1 and 2 handle open document and picked image results, and every other kind, 3
        // among them, writes the staged bytes to the created document's Uri; the value must be a Uri or null, or the cast throws.
        switch (kind) {
            case ACCEPT_OPEN_DOCUMENT_RESULT:
                MainActivity.onOpenDocumentResult(target, (Uri) value);
                break;
            case ACCEPT_PICK_IMAGE_RESULT:
                MainActivity.onPickImageResult(target, (Uri) value);
                break;
            default:
                MainActivity.writeBytesToUri(target, (Uri) value);
                break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        MainActivity.applyWindowInsets(target, view, insets);
        // The same insets object is returned, so nothing is consumed here.
        return insets;
    }
}
