/*
 * Stand-in for the Android Game Development Kit's GameActivity, which no registry serves. It holds
 * only what MainActivity calls or overrides. As the real one starts native code, onCreate loads the
 * library named by the activity's android.app.lib_name meta-data and has it set up the native side
 * for this activity, and each onStart tells the native side that the activity started. The
 * text-input members keep the editor info and text state that the soft keyboard is given.
 */
package com.google.androidgamesdk;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import androidx.activity.ComponentActivity;

import com.google.androidgamesdk.gametextinput.State;

public class GameActivity extends ComponentActivity {
    private static final String META_DATA_LIB_NAME = "android.app.lib_name";

    private long nativeHandle;
    public final EditorInfo editorInfo = new EditorInfo();
    public State textInputState = new State("", 0, 0, -1, -1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String libName = "main";
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(META_DATA_LIB_NAME) != null) {
                libName = info.metaData.getString(META_DATA_LIB_NAME);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Error getting activity info", e);
        }
        System.loadLibrary(libName);
        nativeHandle = initializeNativeCode();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onStartNative(nativeHandle);
    }

    // Called when the keyboard changed the text state.
    public void stateChanged(State newState, boolean dismissed) {
        textInputState = newState;
    }

    // Called when the keyboard's action key was pressed.
    public void onEditorAction(int action) {
    }

    public void setImeEditorInfoFields(int inputType, int actionId, int imeOptions) {
        editorInfo.inputType = inputType;
        editorInfo.actionId = actionId;
        editorInfo.imeOptions = imeOptions;
    }

    public void setTextInputState(State state) {
        textInputState = state;
    }

    private native long initializeNativeCode();

    private native void onStartNative(long handle);
}
