package v4;

import com.google.android.gms.tasks.TaskCompletionSource;

/** A request to the bound messaging service; its task completes when the service has handled it. */
public final class f0_2 {
    public final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
}
