/*
 * Wraps the callback of a background emoji metadata load: it passes the outcome on and then shuts
 * the load's executor down.
 */
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

import support.ResourceUtils;

public final class ExecutorShutdownCallback extends EmojiCompat.MetadataRepoLoaderCallback {
    private final ResourceUtils callback;
    private final ThreadPoolExecutor executor;

    public ExecutorShutdownCallback(ResourceUtils callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MetadataRepo metadataRepo) {
        try {
            callback.callback.onLoaded(metadataRepo);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            callback.onLoadFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
