/*
 * The downloadable emoji font configuration as DispatchTask reads it: loader is its metadata loader.
 */
package androidx.emoji2.text;

public final class EmojiFontConfig {
    public final EmojiFontLoader loader;

    public EmojiFontConfig(FontRequestEmojiCompatConfig config) {
        this.loader = new EmojiFontLoader(config);
    }
}
