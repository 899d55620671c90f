package m6;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** Writes Play services objects to a Parcel: each field with a header of its id and size. */
public abstract class b_2 {
    /** Starts the object; the value is the position finished by i. */
    public static int h(Parcel dest, int objectHeaderId) {
        return SafeParcelWriter.beginObjectHeader(dest);
    }

    public static void e(Parcel dest, int id, String value) {
        SafeParcelWriter.writeString(dest, id, value, false);
    }

    /** The header of a field of the given size in bytes. */
    public static void j(Parcel dest, int id, int size) {
        if (size >= 0xFFFF) {
            dest.writeInt(id | 0xFFFF0000);
            dest.writeInt(size);
        } else {
            dest.writeInt(id | (size << 16));
        }
    }

    public static void i(Parcel dest, int start) {
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
