package m2;

/** Why events were dropped; number is the value stored in log_event_dropped.reason. */
public enum c_2 {
    MESSAGE_TOO_OLD(1);

    public final int number;

    c_2(int number) {
        this.number = number;
    }
}
