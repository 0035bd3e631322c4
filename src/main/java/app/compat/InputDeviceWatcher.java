/*
 * Input-device listener that asks the main activity to report stylus devices again whenever any
 * device is added, changed or removed. The device id is ignored, so each event makes the same
 * call.
 */
package app.compat;

import android.hardware.input.InputManager;

import ink.papercraft.app.MainActivity;

public final class InputDeviceWatcher implements InputManager.InputDeviceListener {
    public final MainActivity activity;

    public InputDeviceWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInputDeviceAdded(int deviceId) {
        activity.reportStylusDevices();
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
        activity.reportStylusDevices();
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        activity.reportStylusDevices();
    }
}
