/*
 * Static one-line wrappers that forward to platform calls: stylus-only unbuffered input dispatch
 * for a view, per-type inset and visibility setters on a WindowInsets.Builder, and a read of the
 * SDK extension level for R. The index argument in the builder methods is a WindowInsets.Type
 * bitmask and is passed through unchanged.
 */
package app.compat;

import android.graphics.Insets;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowInsets;

public abstract class InsetsCompat {
    public static void requestUnbufferedInput(View view) {
        // Only stylus events skip batching; other input sources of this view keep normal buffered
        // delivery.
        view.requestUnbufferedDispatch(InputDevice.SOURCE_STYLUS);
    }

    public static void putInsets(WindowInsets.Builder builder, int index, Insets insets) {
        builder.setInsets(index, insets);
    }

    public static void putVisible(WindowInsets.Builder builder, int index, boolean visible) {
        builder.setVisible(index, visible);
    }

    public static void putInsetsIgnoringVisibility(WindowInsets.Builder builder, int index, Insets insets) {
        builder.setInsetsIgnoringVisibility(index, insets);
    }

    public static int getSdkExtensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }
}
