/*
 * The metadata loader of a font configuration: executor is the one the load runs on, guarded by
 * lock, and load starts it through emoji2's own loader.
 */
package androidx.emoji2.text;

import java.util.concurrent.Executor;

public final class EmojiFontLoader {
    public final Object lock = new Object();
    public Executor executor;
    private final FontRequestEmojiCompatConfig config;

    EmojiFontLoader(FontRequestEmojiCompatConfig config) {
        this.config = config;
    }

    public void load(ExecutorShutdownCallback callback) {
        synchronized (lock) {
            if (executor != null) {
                config.setLoadingExecutor(executor);
            }
        }
        config.getMetadataRepoLoader().load(callback);
    }
}
