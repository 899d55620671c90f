package s1;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

/** Start-up of the transport runtime: the event store and the upload scheduler. */
public final class i_2 {
    public EventStore store;
    public WorkScheduler scheduler;
}
