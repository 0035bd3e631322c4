/*
 * Runnable with two jobs selected by mode, and its untyped fields change meaning per mode. Mode 0
 * has the main activity read a picked Uri, non-strict, with the extension filter Set. Any other mode
 * builds a font config from the config's context and stores the executor in its loader while
 * holding the loader's lock object. It then starts the load with a callback wrapper, and on any
 * failure it reports to the loader callback and shuts the executor down.
 */
package app.compat;

import android.net.Uri;

import androidx.emoji2.text.ExecutorShutdownCallback;
import androidx.emoji2.text.EmojiFontLoader;
import androidx.emoji2.text.EmojiFontConfig;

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
                    EmojiFontConfig fontConfig = ResourceUtils.createFontConfig(config.context);
                    if (fontConfig == null) {
                        // Caught just below, so a missing provider ends in onLoadFailed and an
                        // executor shutdown rather than escaping run.
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    EmojiFontLoader loader = fontConfig.loader;
                    synchronized (loader.lock) {
                        loader.executor = executor;
                    }
                    fontConfig.loader.load(new ExecutorShutdownCallback(loaderCallback, executor));
                } catch (Throwable e) {
                    loaderCallback.onLoadFailed(e);
                    executor.shutdown();
                }
                break;
            }
        }
    }
}
