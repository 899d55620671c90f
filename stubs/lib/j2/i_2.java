package j2;

/** Where events go: a backend, with a priority and optional extras. */
public final class i_2 {
    public final String backendName;
    public final int priority;
    public final byte[] extras;

    public i_2(String backendName, int priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }
}
