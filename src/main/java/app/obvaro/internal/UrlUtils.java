package app.obvaro.internal;

import android.net.Uri;

/**
 * The one portal origin the app talks to, and the origin check used for navigation and page
 * permissions.
 */
public abstract class UrlUtils {

    /** The portal origin; the system property obvaro.portal points a run at another server. */
    public static String portal() {
        return System.getProperty("obvaro.portal", "https://portal.example");
    }

    /** Whether url has the same scheme, host and port as origin (default ports count as given). */
    public static boolean matchesOrigin(String url, String origin) {
        Uri a = Uri.parse(url);
        Uri b = Uri.parse(origin);
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && port(a) == port(b);
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
