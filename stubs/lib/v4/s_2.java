/*
 * Reads a NamedVersion from a Parcel field by field and skips unknown ids; a missing version stays
 * -1 and a missing fallback stays 0.
 */
package v4;

import android.os.Parcel;
import android.os.Parcelable;

import app.obvaro.dialog.NamedVersion;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads a NamedVersion as NamedVersion.writeToParcel writes it (kind 5). */
public final class s_2 implements Parcelable.Creator<NamedVersion> {
    public s_2(int kind) {
    }

    @Override
    public NamedVersion createFromParcel(Parcel source) {
        int end = SafeParcelReader.validateObjectHeader(source);
        String name = null;
        int fallbackVersion = 0;
        long version = -1;
        while (source.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(source, header);
                    break;
                case 2:
                    fallbackVersion = SafeParcelReader.readInt(source, header);
                    break;
                case 3:
                    version = SafeParcelReader.readLong(source, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(source, end);
        return new NamedVersion(version, fallbackVersion, name);
    }

    @Override
    public NamedVersion[] newArray(int size) {
        return new NamedVersion[size];
    }
}
