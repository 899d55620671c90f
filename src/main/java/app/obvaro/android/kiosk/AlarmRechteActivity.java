/*
 * Shows the alarm permissions as cards and rebuilds that list each time the activity resumes, so
 * every card shows the current grant state. onCreate creates the empty vertical column and stores
 * it in column; onResume clears it and adds a title, a text, a do-not-disturb card, a full-screen
 * card only when the stored vollbildAnfragbar flag is true, and a bottom action. addPermissionCard
 * adds to that column, so it relies on onCreate having run first.
 */
package app.obvaro.android.kiosk;

import ui.ActionClickListener;
import ui.PermissionClickListener;

import android.app.NotificationManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obvaro.android.R;

import permissions.PrefsStore;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmRechteActivity extends AppCompatActivity {

    /**
     * Root view set in onCreate; each read checks it and throws, naming spalte, if it is still
     * null.
     */
    public LinearLayout column;
    public static final int NO_PERMISSION;

    static {
        NO_PERMISSION = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(64, 96, 64, 96);
        col.setBackgroundColor(getColor(R.color.paper));
        column = col;
        setContentView(col);
    }

    @Override
    public void onResume() {
        super.onResume();
        var col = column;
        if (col == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spalte");
            // Never reached, because the call above always throws.
            throw null;
        }
        // Clearing first keeps cards from stacking up over repeated resumes.
        col.removeAllViews();
        col = column;
        if (col == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spalte");
            throw null;
        }
        col.addView(createTextView(getString(R.string.alarm_rechte_titel), 24f, Typeface.DEFAULT_BOLD, R.color.tinte));
        col = column;
        if (col == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spalte");
            throw null;
        }
        var infotext = createTextView(getString(R.string.alarm_rechte_text), 14f, Typeface.DEFAULT, R.color.gedaempft);
        infotext.setPadding(0, 12, 0, 32);
        col.addView(infotext);
        // Set to 1 only when both grants hold, which picks alarm_rechte_weiter over
        // alarm_rechte_spaeter for the bottom label.
        int i = 0;

        boolean dnd = false;
        // A missing NotificationManager or any exception counts as not granted.
        try {
            var notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                dnd = notificationManager.isNotificationPolicyAccessGranted();
            }
        } catch (Exception e) {
            dnd = false;
        }

        addPermissionCard(R.string.alarm_recht_dnd_titel, R.string.alarm_recht_dnd_text, dnd, new PermissionClickListener(this, 0));
        var prefs = PrefsStore.load(this);
        // areEqual with true is false for a missing or non-Boolean value, so only a stored true
        // shows this card.
        if (Intrinsics.areEqual(prefs.get("vollbildAnfragbar"), true)) {
            addPermissionCard(R.string.alarm_recht_vollbild_titel, R.string.alarm_recht_vollbild_text, Intrinsics.areEqual(prefs.get("vollbild"), true), new PermissionClickListener(this, 1));
        }
        // This reads vollbild whether or not the full-screen card was shown.
        if (dnd && Intrinsics.areEqual(prefs.get("vollbild"), true)) {
            i = 1;
        }
        var col2 = column;
        if (col2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spalte");
            throw null;
        }
        var view = new TextView(this);
        view.setText(getString(i != 0 ? R.string.alarm_rechte_weiter : R.string.alarm_rechte_spaeter));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size follows the user's font scale.
        view.setTextSize(2, 15f);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(40, 36, 40, 36);
        view.setTextColor(getColor(R.color.gedaempft));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(new ActionClickListener(3, this));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the text.
        var lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = 28;
        col2.addView(view, lp);

    }

    /**
     * Appends a card with title, description and status to column; a granted card gets no listener
     * and is neither clickable nor focusable, so action can run only while the grant is missing.
     */
    public final void addPermissionCard(int titelRes, int textRes, boolean granted, Function0 action) {
        var card = new LinearLayout(this);
        card.setOrientation(1);
        card.setPadding(40, 36, 40, 36);
        card.setBackgroundResource(R.drawable.karte_hintergrund);
        card.setClickable(!granted);
        card.setFocusable(card.isClickable());
        if (card.isClickable()) card.setOnClickListener(new ActionClickListener(0, action));
        card.addView(createTextView(getString(titelRes), 17f, Typeface.DEFAULT_BOLD, R.color.tinte));
        TextView beschreibung = createTextView(getString(textRes), 13f, Typeface.DEFAULT, R.color.gedaempft);
        beschreibung.setPadding(0, 4, 0, 0);
        card.addView(beschreibung);
        // Granted shows alarm_rechte_erteilt in gedaempft; open shows alarm_rechte_offen in tinte,
        // the colour the title uses.
        var status = createTextView(
                getString(granted ? R.string.alarm_rechte_erteilt : R.string.alarm_rechte_offen),
                13f, Typeface.DEFAULT_BOLD,
                granted ? R.color.gedaempft : R.color.tinte
        );
        status.setPadding(0, 14, 0, 0);
        card.addView(status);
        var spalte = column;
        if (spalte == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spalte");
            throw null;
        }
        int height = -2;
        int width = -1;
        var params = new LinearLayout.LayoutParams(width, height);
        params.bottomMargin = 24;
        spalte.addView(card, params);

    }

    /**
     * Returns a new TextView, not yet attached, sized in sp and coloured through getColor; callers
     * pad and add it.
     */
    public final TextView createTextView(String text, float size, Typeface style, int color) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(2, size);
        textView.setTypeface(style);
        textView.setTextColor(getColor(color));
        return textView;
    }
}
