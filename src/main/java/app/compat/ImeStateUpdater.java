/*
 * Runnable that applies a text field's state to the soft keyboard through the activity. It records
 * the session id, derives input type, IME action and options from the password and multiline
 * flags, and applies new editor info only when these differ from the values cached on the
 * activity. It then sends the text and selection as a new input state, and it restarts input on
 * the focused view when an earlier configuration changed.
 */
package app.compat;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.google.androidgamesdk.gametextinput.State;

import ink.papercraft.app.MainActivity;

import support.ResourceUtils;

public final class ImeStateUpdater implements Runnable {

    public ImeStateUpdater(
            MainActivity activity,
            long id,
            boolean password,
            boolean multiline,
            String text,
            int selectionStart,
            int selectionEnd) {
        this.activity = activity;
        this.id = id;
        this.password = password;
        this.multiline = multiline;
        this.text = text;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    @Override
    public final void run() {
        activity.textSessionId = id;

        int inputType;
        // Password wins over multiline for the input type, but the action and options below still
        // follow multiline alone.
        if (password) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (multiline) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT;
        }
        int renderedImeAction = multiline ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_DONE;
        // Example: a multiline field gets 0x40000000 | 0x12000000 = 0x52000000, and a single-line
        // field gets 0x12000000.
        int imeOptions = (multiline ? EditorInfo.IME_FLAG_NO_ENTER_ACTION : EditorInfo.IME_NULL)
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

        int renderedTextLength = text.length();
        // Both selection ends go through clampIndex against the text length before they reach the
        // input state.
        int clampedSelectionStart = ResourceUtils.clampIndex(selectionStart, renderedTextLength);
        int clampedSelectionEnd = ResourceUtils.clampIndex(selectionEnd, renderedTextLength);
        boolean hasCachedConfig = activity.editorInfoCached;
        // The four cached fields hold the last applied editor info, and when none is cached yet
        // it is always applied.
        boolean shouldSetEditorInfo = !hasCachedConfig
                || inputType != activity.cachedInputType
                || renderedImeAction != activity.cachedImeAction
                || imeOptions != activity.cachedImeOptions;
        // The flag is cleared after the try, which catches every Throwable, so it is always reset.
        activity.textInputSuppressed = true;
        try {
            if (shouldSetEditorInfo) {
                activity.setImeEditorInfoFields(inputType, renderedImeAction, imeOptions);
                activity.editorInfoCached = true;
                activity.cachedInputType = inputType;
                activity.cachedImeAction = renderedImeAction;
                activity.cachedImeOptions = imeOptions;
            }

            activity.setTextInputState(new State(
                    text,
                    clampedSelectionStart,
                    clampedSelectionEnd,
                    -1,
                    -1));

            // A restart needs a previously cached configuration that just changed and a fifth
            // lastInsets entry (the IME inset) above 0.5, so the first configuration never triggers one.
            if (hasCachedConfig && shouldSetEditorInfo && activity.lastInsets[4] > 0.5F) {
                Object systemService = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                InputMethodManager inputMethodManager = systemService instanceof InputMethodManager
                        ? (InputMethodManager) systemService
                        : null;
                View view = activity.getCurrentFocus();
                if (view != null && inputMethodManager != null) {
                    inputMethodManager.restartInput(view);
                }
            }
        } catch (Throwable throwable) {
        }
        activity.textInputSuppressed = false;
    }

    public final MainActivity activity;
    public final long id;
    public final boolean password;
    public final boolean multiline;
    public final String text;
    public final int selectionStart;
    public final int selectionEnd;
}
