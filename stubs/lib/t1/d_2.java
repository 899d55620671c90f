package t1;

/** A network request as WorkManager keeps it in its constraints; b is its log tag. */
public final class d_2 {
    public static final String b = "WM-NetworkRequestCompat";

    public final Object a;

    public d_2(Object networkRequest) {
        this.a = networkRequest;
    }
}
