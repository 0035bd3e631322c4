/*
 * Index and emoji-font helpers. An instance is the callback of a background emoji metadata load: it
 * hands the outcome on to the EmojiCompat callback it was built with.
 */
package support;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.EmojiFontConfig;

public final class ResourceUtils {
    public final EmojiCompat.MetadataRepoLoaderCallback callback;

    public ResourceUtils(EmojiCompat.MetadataRepoLoaderCallback callback) {
        this.callback = callback;
    }

    // Keeps an index inside 0..length, so a selection never points outside its text.
    public static int clampIndex(int index, int length) {
        return Math.max(0, Math.min(index, length));
    }

    // The downloadable emoji font configuration, or null when no font provider is installed.
    public static EmojiFontConfig createFontConfig(Context context) {
        FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(context);
        return config == null ? null : new EmojiFontConfig(config);
    }

    public void onLoadFailed(Throwable throwable) {
        callback.onFailed(throwable);
    }
}
