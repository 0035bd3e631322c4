/*
 * The downloadable emoji font configuration as DispatchTask reads it: a is its metadata loader.
 */
package androidx.emoji2.text;

public final class r {
    public final q_2 a;

    public r(FontRequestEmojiCompatConfig config) {
        this.a = new q_2(config);
    }
}
