/*
 * A LinearLayout subclass that adds nothing beyond the context-only constructor.
 */
package app.bridge;

import android.content.Context;
import android.widget.LinearLayout;

public final class ContentLayout extends LinearLayout {
    public ContentLayout(Context context) {
        super(context);
    }
}
