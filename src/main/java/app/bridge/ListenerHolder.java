package app.bridge;

import androidx.activity.OnBackPressedCallback;

import app.bridge2.NativeBridge;

import app.obvaro.android.web.MainActivity;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.CopyOnWriteArrayList;

import androidx.fragment.app.FragmentManager;

/**
 * Built for MainActivity, it starts enabled with kind 0. Built for a FragmentManager owner, it starts disabled
 * with kind 1. The listener list starts empty in both cases.
 */
public final class ListenerHolder extends OnBackPressedCallback {
    public boolean enabled;
    public final CopyOnWriteArrayList listeners;
    public Function0 listener;
    public int kind;
    public Object owner;

    public ListenerHolder(boolean enabled) {
        super(enabled);
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    public ListenerHolder(MainActivity mainActivity) {
        this(true);
        this.kind = 0;
        this.owner = mainActivity;
    }

    public ListenerHolder(FragmentManager owner) {
        this(false);
        this.kind = 1;
        this.owner = owner;
    }

    @Override
    public void handleOnBackPressed() {
        // Kind 0 hands the back gesture to the bridge's back behaviour (ui.setBackBehavior);
        // kind 1 pops the FragmentManager's back stack.
        switch (this.kind) {
            case 0:
                NativeBridge bridge = MainActivity.bridge;
                bridge.zurueckverhalten.invoke(this.owner);
                break;
            default:
                ((FragmentManager) this.owner).popBackStack();
                break;
        }
    }
}
