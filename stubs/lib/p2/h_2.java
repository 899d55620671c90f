package p2;

import q2.c_2;

/** The uploader; i is its store of client health metrics. */
public final class h_2 {
    public final c_2 i;

    public h_2(c_2 clientHealthMetricsStore) {
        this.i = clientHealthMetricsStore;
    }
}
