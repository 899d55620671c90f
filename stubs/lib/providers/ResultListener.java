package providers;

/** Supplies a value when asked. */
public interface ResultListener {
    Object get();
}
