package support;

import keys.ClientKey;

/** A Play services API: its name, the factory of its clients, and their key. */
public final class Api {
    public Api(String name, Object clientFactory, ClientKey key) {
    }
}
