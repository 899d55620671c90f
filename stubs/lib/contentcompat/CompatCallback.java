package contentcompat;

/** Receives the bind arguments of a query. */
public interface CompatCallback {
}
