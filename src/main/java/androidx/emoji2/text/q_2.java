/*
 * The metadata loader of a font configuration: f is the executor the load runs on, guarded by d,
 * and t starts the load through emoji2's own loader.
 */
package androidx.emoji2.text;

import java.util.concurrent.Executor;

public final class q_2 {
    public final Object d = new Object();
    public Executor f;
    private final FontRequestEmojiCompatConfig config;

    q_2(FontRequestEmojiCompatConfig config) {
        this.config = config;
    }

    public void t(k_2 callback) {
        synchronized (d) {
            if (f != null) {
                config.setLoadingExecutor(f);
            }
        }
        config.getMetadataRepoLoader().load(callback);
    }
}
