package j4;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.json.JSONObject;

/** Writes values as JSON to b; the caller flushes b. */
public final class e_2 {
    public final Writer b;

    public e_2(Writer writer, Map objectEncoders, Map valueEncoders, Object fallbackEncoder, boolean ignoreNullValues) {
        this.b = writer;
    }

    public e_2 add(Object value) throws IOException {
        b.write(String.valueOf(JSONObject.wrap(value)));
        return this;
    }

    /** Ends the document; every value is already complete when add returns. */
    public void h() {
    }
}
