package p2;

import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;

/** The uploader, with its store of client health metrics. */
public final class h_2 {
    public final ClientHealthMetricsStore clientHealthMetricsStore;

    public h_2(ClientHealthMetricsStore clientHealthMetricsStore) {
        this.clientHealthMetricsStore = clientHealthMetricsStore;
    }
}
