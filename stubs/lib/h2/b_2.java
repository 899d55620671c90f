package h2;

import java.net.URL;

/** The transport backend's answer: status code, redirect target, and the wait before the next request. */
public final class b_2 {
    public final int a;
    public final URL b;
    public final long c;

    public b_2(int code, URL redirect, long nextRequestMillis) {
        this.a = code;
        this.b = redirect;
        this.c = nextRequestMillis;
    }
}
