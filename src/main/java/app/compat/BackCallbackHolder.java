/*
 * Holds back-callback state for an owner: an enabled flag, a callback slot that starts empty, a
 * callback list and a kind tag. The MainActivity constructor sets kind 0 with enabled true, and
 * the s_2 constructor sets kind 1 with enabled false. A back press reaches the MainActivity owner's
 * dispatchBackPressed.
 */
package app.compat;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.s_2;

import ink.papercraft.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

public final class BackCallbackHolder extends OnBackPressedCallback {
    public final CopyOnWriteArrayList callbacks;
    public Function0 callback;
    public boolean enabled;

    public int kind;
    public Object owner;

    public BackCallbackHolder(boolean enabled) {
        super(enabled);
        this.enabled = enabled;
        // A CopyOnWriteArrayList can be iterated while entries are added or removed, without
        // ConcurrentModificationException.
        this.callbacks = new CopyOnWriteArrayList();
    }

    public BackCallbackHolder(MainActivity owner) {
        this(true);
        this.kind = 0;
        this.owner = owner;
    }

    public BackCallbackHolder(s_2 owner) {
        this(false);
        this.kind = 1;
        this.owner = owner;
    }

    @Override
    public void handleOnBackPressed() {
        if (kind == 0) {
            MainActivity.dispatchBackPressed((MainActivity) owner);
        }
    }
}
