package v4;

import java.util.List;

/** Builder of the client health metrics: c app namespace, d time window, e per-source counts, f global metrics. */
public final class u_2 {
    public String c;
    public Object d;
    public List e;
    public Object f;
}
