package hintergrund;

/** Der Hintergrund-Thread, in dem die Bestätigung eines Alarms läuft. */
public final class AckThread extends Thread {

    public AckThread(Runnable aufgabe) {
        super(aufgabe);
    }
}
