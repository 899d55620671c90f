package l5;

/** Inhalt eines Zustands: {@code k} ist die Zahl der Einträge, {@code b()} schließt ihn ab. */
public final class f_2 {
    public int k;
    public boolean abgeschlossen;

    public void b() {
        abgeschlossen = true;
    }
}
