package app.obvaro.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Kopiert einen Stream bis zu seinem Ende, höchstens bis mehr als limit Bytes kopiert sind, in einen
 * anderen; keiner der beiden wird geschlossen.
 */
public abstract class StreamUtils {

    public static void copyStream(InputStream in, OutputStream out, long limit) throws IOException {
        // The copy uses an 8192-byte buffer.
        byte[] buffer = new byte[8 * 1024];
        long copied = 0;
        int length = in.read(buffer);
        // read returns -1 only at end of stream. A 0 return writes nothing and the loop continues.
        while (length >= 0) {
            out.write(buffer, 0, length);
            copied += length;
            // Past the limit the rest is left unread.
            length = copied > limit ? -1 : in.read(buffer);
        }
    }
}
