package j4;

import java.util.Map;

/** Configuration of the JSON encoder: object and value encoders by class, fallback, null handling. */
public final class d_2 {
    public Map objectEncoders;
    public Map valueEncoders;
    public Object fallbackEncoder;
    public boolean ignoreNullValues;
}
