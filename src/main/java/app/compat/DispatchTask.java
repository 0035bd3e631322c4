/*
 * Runnable with two jobs selected by mode, and its untyped fields change meaning per mode. Mode 0
 * has the main activity read a picked Uri, non-strict, with the extension filter Set. Any other mode
 * builds a font config from the config's context and stores the executor in its loader while
 * holding the loader's lock object. It then starts the load with a callback wrapper, and on any
 * failure it reports to the loader callback and shuts the executor down.
 */
package app.compat;

import android.net.Uri;

import androidx.emoji2.text.k_2;
import androidx.emoji2.text.q_2;
import androidx.emoji2.text.r;

import ink.papercraft.app.MainActivity;

import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import support.EmojiConfig;
import support.ResourceUtils;

public final class DispatchTask implements Runnable {

    static final int READ_PICKED_FILE = 0;

    public final Object owner;
    public final Object value;
    public final Object extra;

    public final int mode;

    public DispatchTask(Object owner, Object value, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case READ_PICKED_FILE:
                ((MainActivity) owner).readAndSendFile((Uri) value, (Set) extra, false);
                break;
            default: {
                // In this branch owner, value and extra must be an EmojiConfig, a ResourceUtils
                // and a ThreadPoolExecutor, or the casts throw.
                EmojiConfig config = (EmojiConfig) owner;
                ResourceUtils loaderCallback = (ResourceUtils) value;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) extra;
                try {
                    r fontConfig = ResourceUtils.createFontConfig(config.context);
                    if (fontConfig == null) {
                        // Caught just below, so a missing provider ends in onLoadFailed and an
                        // executor shutdown rather than escaping run.
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    q_2 loader = fontConfig.a;
                    synchronized (loader.d) {
                        loader.f = executor;
                    }
                    fontConfig.a.t(new k_2(loaderCallback, executor));
                } catch (Throwable e) {
                    loaderCallback.onLoadFailed(e);
                    executor.shutdown();
                }
                break;
            }
        }
    }
}
