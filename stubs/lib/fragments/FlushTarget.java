package fragments;

/** Reaches the host whose pending work is to be run. */
public final class FlushTarget {
    public final Host host;

    public FlushTarget(Host host) {
        this.host = host;
    }

    public interface Host {
        void flushPending();
    }
}
