package fragments;

/** An IntentSender a fragment started: who started it and with which request code. */
public final class PendingEntry {
    public final String fragmentWho;
    public final int requestCode;

    public PendingEntry(String fragmentWho, int requestCode) {
        this.fragmentWho = fragmentWho;
        this.requestCode = requestCode;
    }
}
