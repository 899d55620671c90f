package app.bridge2;

/**
 * Der Zustand der App: Web-Oberflaeche oder nativ.
 */
public enum BridgeMode
{
    /** Die Web-App im WebView. */
    WEB,
    /** Nativer Modus. */
    NATIV;
}
