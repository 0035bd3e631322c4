/*
 * Runnable that performs one deferred action on a text value for the main activity, chosen by
 * mode: it copies the text to the clipboard as plain text, launches the create-document dialog
 * with it as the suggested name, or opens it as a URI in another app. Failures in the clipboard and URL branches are
 * swallowed, so those branches never throw out of run.
 */
package app.compat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ink.papercraft.app.MainActivity;

public final class UriActionTask implements Runnable {

    static final int COPY_TO_CLIPBOARD = 0;
    static final int CREATE_DOCUMENT = 1;
    static final int OPEN_URL = 2;

    public final int mode;
    public final String text;
    public final MainActivity activity;

    /**
     * The two-argument form always yields an OPEN_URL task.
     */
    public UriActionTask(MainActivity activity, String text) {
        this.mode = OPEN_URL;
        this.text = text;
        this.activity = activity;
    }

    public UriActionTask(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        // Mode 0 copies and mode 1 creates a document; any other value, not only 2, falls through
        // to opening the text as a URL.
        switch (mode) {
            case COPY_TO_CLIPBOARD:
                try {
                    Object systemService = activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // When the lookup returns null or another type, the clipboard is left
                    // untouched instead of throwing.
                    ClipboardManager manager = systemService instanceof ClipboardManager
                            ? (ClipboardManager) systemService
                            : null;
                    if (manager != null) {
                        manager.setPrimaryClip(ClipData.newPlainText("PaperCraft", text));
                    }
                } catch (Throwable ignored) {
                }
                break;
            case CREATE_DOCUMENT:
                // Unlike the other branches, exceptions here are not caught and propagate out of
                // run.
                MainActivity.launchCreateDocument(activity, text);
                break;
            default:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Throwable ignored) {
                }
                break;
        }
    }
}
