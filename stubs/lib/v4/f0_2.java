package v4;

import com.google.android.gms.tasks.TaskCompletionSource;

/** A request to the bound messaging service; b completes when the service has handled it. */
public final class f0_2 {
    public final Completion b = new Completion();

    public static final class Completion {
        public final TaskCompletionSource task = new TaskCompletionSource();

        public void d(Object result) {
            task.trySetResult(result);
        }
    }
}
