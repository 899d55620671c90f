package state;

import contentcompat.CompatCallback;

/** A database query: its SQL text and the binding of its arguments. */
public interface StateListener {
    String getQuery();

    void register(CompatCallback callback);
}
