package sync;

/** Runs the work that is still pending. */
public interface Flushable {
    void flush();
}
