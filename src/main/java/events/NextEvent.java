package events;

/** Der nächste Termin, wie ihn das Widget zeigt. */
public final class NextEvent {
    public final String title;
    public final String time;
    public final boolean today;
    public final String location;

    public NextEvent(String title, String time, boolean today, String location) {
        this.title = title;
        this.time = time;
        this.today = today;
        this.location = location;
    }
}
