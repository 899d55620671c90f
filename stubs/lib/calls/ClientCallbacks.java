package calls;

/** Hears a client's actions, mode changes and progress. */
public interface ClientCallbacks {
    void onAction(int requestedActionId);

    void onMode(int mode);

    void onProgress(int current, float total);
}
