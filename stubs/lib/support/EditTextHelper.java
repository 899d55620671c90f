package support;

import android.widget.EditText;

/** Emoji support for an EditText. */
public final class EditTextHelper {
    public EditTextHelper(EditText editText) {
    }
}
