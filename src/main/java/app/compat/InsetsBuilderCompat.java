/*
 * Creates WindowInsets.Builder instances, either empty or seeded from existing insets, and
 * forwards whole-window values to the builder's setters for system window, stable, system gesture,
 * mandatory gesture and tappable element insets and for the display cutout.
 */
package app.compat;

import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public abstract class InsetsBuilderCompat {
    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets source) {
        // Starts from all values of the source, so later setters change only the parts they set.
        return new WindowInsets.Builder(source);
    }

    public static void putSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void putDisplayCutout(WindowInsets.Builder builder, DisplayCutout cutout) {
        builder.setDisplayCutout(cutout);
    }

    public static void putStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void putSystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void putMandatorySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    public static void putTappableElementInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }
}
