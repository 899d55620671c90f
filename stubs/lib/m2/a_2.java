package m2;

import java.util.List;

import v4.u_2;

/** The client health metrics: dropped-event counts per log source. */
public final class a_2 {
    public static int e;

    public final String appNamespace;
    public final List logSourceMetrics;

    public a_2(u_2 builder) {
        this.appNamespace = builder.c;
        this.logSourceMetrics = builder.e;
    }
}
