package client;

import android.content.Context;

import calls.RequestBuilder;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** A client of one Play services API; each call is answered by a Task. */
public class BaseClient {
    public BaseClient(Context context, Api api, ClientConfig config, ClientListener listener) {
    }

    /** The Task completes when Play services has run the call; this app binds no such service, so it stays open. */
    public Task enqueue(int kind, RequestBuilder call) {
        return new TaskCompletionSource().getTask();
    }
}
