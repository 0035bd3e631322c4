/*
 * What a background emoji font load needs to find the font provider.
 */
package support;

import android.content.Context;

public final class EmojiConfig {
    public final Context context;

    public EmojiConfig(Context context) {
        this.context = context;
    }
}
