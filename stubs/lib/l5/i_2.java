package l5;

/** Ein Zustand über dem Inhalt {@code c}; {@code d} ist die gemeinsame leere Instanz. */
public final class i_2 {
    public static final i_2 d = new i_2(new f_2());

    public final f_2 c;

    public i_2(f_2 inhalt) {
        this.c = inhalt;
    }
}
