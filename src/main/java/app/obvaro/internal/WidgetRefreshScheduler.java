package app.obvaro.internal;

import android.content.Context;

import app.obvaro.android.widget.WidgetAktualisierer;

import d5.f_2;
import j1.y_2;
import k1.r_2;
import k5.j_2;
import k5.k;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stößt über den {@code WidgetAktualisierer} eine einmalige Aktualisierung der Widgets
 * unter dem Namen "widget-sofort" an.
 */
public abstract class WidgetRefreshScheduler {
    public static void refreshWidgetsNow(Context ctx) {
        r_2 manager = r_2.b(ctx);
        f_2 auftrag = new y_2(WidgetAktualisierer.class, 0);
        // ausloeser stays empty. Only the copy from j_2.o is handed to the constraints.
        LinkedHashSet ausloeser = new LinkedHashSet<>();
        t1.d_2 netzwerk = new t1.d_2(null);
        Set ausloeserKopie = j_2.o(ausloeser);
        j1.d_2 bedingungen = new j1.d_2(netzwerk, 2, false, false, false, false, -1L, -1L, ausloeserKopie);
        ((s1.o_2) auftrag.b).j = bedingungen;
        List auftraege = k.b(auftrag.b());
        // Work is submitted under the fixed name "widget-sofort" with mode argument 1, so repeated
        // calls reuse that name.
        new k1.o_2(
                        manager,
                        "widget-sofort",
                        1,
                        auftraege,
                        0)
                .a();
    }
}
