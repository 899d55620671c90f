/*
 * A parcelable name-and-version pair whose effective version is version, or fallbackVersion when
 * version is -1. equals, hashCode and toString use only the name and this effective version, so
 * two instances that match in both count as equal.
 */
package app.obvaro.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.Arrays;

public final class NamedVersion extends AbstractSafeParcelable
{
    public static final Parcelable.Creator<NamedVersion> CREATOR = new v4.s_2(5);

    public final String name;

    /** Ersatz, wenn keine eigene Versionsnummer gesetzt ist. **/
    public final int fallbackVersion;
    /** Die Versionsnummer; -1, wenn nicht gesetzt. **/
    public final long version;

    public NamedVersion(long version, int fallbackVersion, String name)
    {
        this.name            = name;
        this.fallbackVersion = fallbackVersion;
        this.version         = version;
    }

    /**
     * This form sets fallbackVersion to -1, so a version of -1 passed here gives an effective
     * version of -1.
     */
    public NamedVersion(long version, String name)
    {
        this.name            = name;
        this.version         = version;
        this.fallbackVersion = -1;
    }

    /** Die Versionsnummer, bei -1 die Ersatznummer. */
    public final long getVersion() {return version == -1 ? fallbackVersion : version;}

    @Override
    public final boolean equals(Object o)
    {
        if (o instanceof NamedVersion)
        {
            NamedVersion n = (NamedVersion) o;
            String s1 = n.name, s2 = this.name;
            // Names match when both are null or when they are equal. E.g. (version -1, fallback 5,
            // "a") equals (version 5, "a"), since both resolve to 5.
            return (s2 != null && s2.equals(s1) || s2 == null && s1 == null)
                && this.getVersion() == n.getVersion();
        }
        return false;
    }

    @Override
    public final int hashCode()
        {return Arrays.hashCode(new Object[] {this.name,
            this.getVersion()});}

    @Override
    public final String toString()
    {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("name", this.name);
        helper.add("version", this.getVersion());
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        int beginHeader = m6.b_2.h(dest, 20293);
        m6.b_2.e(dest, 1, this.name);
        m6.b_2.j(dest, 2, 4);
        dest.writeInt(this.fallbackVersion);

        // The third value written is the effective version, not the raw field, so an object with
        // version -1 and fallback 5 is written with 5 as its version.
        long locVers = this.getVersion();
        m6.b_2.j(dest, 3, 8);
        dest.writeLong(locVers);

        m6.b_2.i(dest, beginHeader);
    }
}
