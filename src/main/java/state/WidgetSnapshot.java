package state;

import events.NextEvent;

/** Der gespeicherte Widget-Stand: angemeldet, nächster Termin, Abrufzeit (ms) und Gültigkeit (s). */
public final class WidgetSnapshot {
    public final boolean signedIn;
    public final NextEvent next;
    public final long fetchedAt;
    public final long ttlSeconds;

    public WidgetSnapshot(boolean signedIn, NextEvent next, long fetchedAt, long ttlSeconds) {
        this.signedIn = signedIn;
        this.next = next;
        this.fetchedAt = fetchedAt;
        this.ttlSeconds = ttlSeconds;
    }
}
