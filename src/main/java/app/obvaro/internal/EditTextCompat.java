/*
 * Declares three abstract operations, for input filters, single-line mode and all-caps, with no
 * implementation here.
 */
package app.obvaro.internal;

import android.text.InputFilter;

public abstract class EditTextCompat {
    public abstract InputFilter[] adjustFilters(InputFilter[] filters);

    public abstract void setSingleLine(boolean value);

    public abstract void setAllCaps(boolean value);
}
