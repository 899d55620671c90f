package app.bridge;

import app.obvaro.android.web.MainActivity;

import e.o_2;

import java.util.concurrent.CopyOnWriteArrayList;

import q0.y_2;

/**
 * Built for MainActivity, it starts enabled with kind 0. Built for a y_2 owner, it starts disabled
 * with kind 1. The listener list starts empty in both cases.
 */
public final class ListenerHolder {
    public boolean enabled;
    public final CopyOnWriteArrayList listeners;
    public o_2 listener;
    public int kind;
    public Object owner;

    public ListenerHolder(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    public ListenerHolder(MainActivity mainActivity) {
        this(true);
        this.kind = 0;
        this.owner = mainActivity;
    }

    public ListenerHolder(y_2 owner) {
        this(false);
        this.kind = 1;
        this.owner = owner;
    }
}
