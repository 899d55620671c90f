package s1;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;

import java.net.URL;

import j2.i_2;

/**
 * One upload request of the transport backend: the URL, the batch, and the API key or null.
 * q stands for the job scheduler merged into the same class; this app schedules no such jobs.
 */
public final class m_2 {
    public URL url;
    public BatchedLogRequest requestBody;
    public String apiKey;

    public void q(i_2 transportContext, int attempt, boolean force) {
    }
}
