package i2;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

/** The backend's answer to a batch; a is how long to wait before the next request, in milliseconds. */
public final class n_2 {
    public final long a;

    public n_2(long nextRequestWaitMillis) {
        this.a = nextRequestWaitMillis;
    }

    /** Reads nextRequestWaitMillis (a number or a string) from the JSON answer. */
    public static n_2 a(Reader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        try {
            json.beginObject();
            while (json.hasNext()) {
                if (json.nextName().equals("nextRequestWaitMillis")) {
                    return new n_2(json.peek() == JsonToken.STRING ? Long.parseLong(json.nextString()) : json.nextLong());
                }
                json.skipValue();
            }
            throw new IOException("Response is missing nextRequestWaitMillis");
        } finally {
            json.close();
        }
    }
}
