package tracking;

import app.obvaro.android.weg.WegDienst;

/** Arbeit des Wegdienstes auf seinem Executor: Art 1 lädt die gepufferten Punkte hoch. */
public final class WegTask implements Runnable {
    public final WegDienst service;
    public final int kind;

    public WegTask(WegDienst service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            service.uploadPoints();
        }
    }
}
