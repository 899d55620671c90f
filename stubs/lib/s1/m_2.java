package s1;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;

import java.net.URL;

/** One upload request of the transport backend: the URL, the batch, and the API key or null. */
public final class m_2 {
    public URL url;
    public BatchedLogRequest requestBody;
    public String apiKey;
}
