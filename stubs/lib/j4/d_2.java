package j4;

import java.util.Map;

/** Configuration of the JSON encoder: object and value encoders by class, fallback, null handling. */
public final class d_2 {
    public Map c;
    public Map d;
    public Object e;
    public boolean f;
}
