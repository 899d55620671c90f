package s1;

import j2.i_2;

/**
 * One upload request of the transport backend: d is the URL, e the batch, f the API key or null.
 * q stands for the job scheduler merged into the same class; this app schedules no such jobs.
 */
public final class m_2 {
    public Object d;
    public Object e;
    public Object f;

    public void q(i_2 transportContext, int attempt, boolean force) {
    }
}
