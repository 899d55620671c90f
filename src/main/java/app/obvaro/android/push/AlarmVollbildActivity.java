/*
 * Shows an alarm as a full-screen activity that can appear over the lock screen and switch the
 * screen on. The whole layout is built in code from the intent extras titel and text. onCreate
 * first sets the window up for the lock screen. It then optionally starts the alarm sound and
 * builds a vertical layout holding a label, the title, an optional body text and two card buttons
 * made by addButton. The alarmSoundActive field links onCreate to onDestroy, so the sound is
 * stopped only by the instance that started it, and onNewIntent cancels the matching notification
 * by tag.
 */
package app.obvaro.android.push;

import alarm.LockScreenHelper;
import alarm.PermissionRequester;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import app.obvaro.android.R;

import app.obvaro.internal.WidgetHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Vollbild-Alarm über dem Sperrbildschirm mit denselben zwei Aktionen wie
 * die Alarm-Benachrichtigung.
 */
public final class AlarmVollbildActivity extends AppCompatActivity {

    /** Ob diese Activity den Alarmton selbst startet und in onDestroy() wieder stoppt. */
    public boolean alarmSoundActive = false;

    @Override
    public void onBackPressed() {
        // Die Zurück-Taste schließt den Alarm nicht.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 27 the lock-screen behaviour goes through LockScreenHelper. Older versions fall
        // back to the window flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showWhenLocked(this);
            LockScreenHelper.turnScreenOn(this);
        } else {
            //noinspection deprecation
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        // Applied on every API level, so the screen stays on for as long as the alarm is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sperrbildschirm aufheben lassen, soweit das System es erlaubt.
        try {
            Object keyguardService = getSystemService(KEYGUARD_SERVICE);
            // The instanceof check turns a missing or unexpected service into null. The
            // surrounding catch lets the activity go on showing the alarm if the dismissal request
            // throws.
            KeyguardManager keyguard = keyguardService instanceof KeyguardManager ? (KeyguardManager) keyguardService : null;
            if (keyguard != null) {
                keyguard.requestDismissKeyguard(this, null);
            }
        } catch (Exception ignored) {
        }

        // Only this extra starts the sound. The full-screen intent from ObvaroMessagingService
        // never sets it, so from there it stays false.
        boolean selbstToenen = getIntent().getBooleanExtra("selbstToenen", false);
        // Stored so that onDestroy stops the sound only if this instance started it.
        alarmSoundActive = selbstToenen;
        if (selbstToenen) {
            WidgetHelper.startAlarmSound(getApplicationContext());
        }

        // A missing title falls back to the alarm_vollbild_titel string. A missing text becomes
        // empty and is then left out of the layout.
        String titel = getIntent().getStringExtra("titel");
        if (titel == null) {
            titel = getString(R.string.alarm_vollbild_titel);
        }
        String text = getIntent().getStringExtra("text");
        if (text == null) {
            text = "";
        }

        // einfaches, im Code gebautes Layout in der Papier/Tinte-Palette.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // setPadding takes pixels, not dp, so the spacing on screen depends on the display
        // density.
        root.setPadding(64, 96, 64, 96);
        root.setBackgroundColor(getColor(R.color.paper));

        TextView label = new TextView(this);
        label.setText(getString(R.string.alarm_vollbild_marke));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setTextColor(getColor(R.color.gedaempft));
        root.addView(label);

        TextView titelView = new TextView(this);
        titelView.setText(titel);
        titelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        titelView.setTypeface(Typeface.DEFAULT_BOLD);
        titelView.setPadding(0, 8, 0, 0);
        titelView.setTextColor(getColor(R.color.tinte));
        root.addView(titelView);

        // isBlank also skips text made only of whitespace, so a body of "  " adds no view.
        if (!StringsKt.isBlank(text)) {
            TextView textView = new TextView(this);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setPadding(0, 12, 0, 0);
            textView.setTextColor(getColor(R.color.gedaempft));
            root.addView(textView);
        }

        // The two buttons differ only in their label, their primary styling and whether
        // PermissionRequester gets index 0 or 1 as the click action.
        addButton(root, R.string.alarm_karte, /* primaer = */ true,
                new PermissionRequester(this, 0));
        addButton(root, R.string.alarm_kuemmern, /* primaer = */ false,
                new PermissionRequester(this, 1));

        setContentView(root);
    }

    @Override
    public void onDestroy() {
        // Only stops what onCreate started. An instance opened without selbstToenen makes no stop
        // call.
        if (alarmSoundActive) {
            WidgetHelper.stopAlarmSound(getApplicationContext());
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // When the running activity gets a new intent, only the notification is cancelled. The
        // layout built in onCreate stays as it is.
        super.onNewIntent(intent);
        String tag = intent.getStringExtra("tag");
        if (tag == null) {
            tag = "";
        }
        // A missing tag becomes "" and is skipped, so cancel is never called with an empty tag. A
        // non-blank tag is cancelled with tag.hashCode() as the id, the same pair used for
        // notify().
        if (!StringsKt.isBlank(tag)) {
            NotificationManagerCompat.from(this).cancel(tag, tag.hashCode());
        }
    }

    /** Fügt eine klickbare Karte als Schaltfläche hinzu; die primäre steht weiter abgesetzt. */
    public void addButton(LinearLayout root, int textId, boolean primaer, Function0<Unit> action) {
        TextView button = new TextView(this);
        button.setText(getString(textId));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(40, 40, 40, 40);
        button.setBackgroundResource(R.drawable.karte_hintergrund);
        // Primary cards use the ink colour and a 40 px top margin. Others use the muted colour and
        // 16 px, so the primary card sits further from the text above.
        button.setTextColor(getColor(primaer ? R.color.tinte : R.color.gedaempft));
        button.setClickable(true);
        button.setFocusable(true);
        // Each click calls action.invoke() and discards its Unit result.
        button.setOnClickListener(v -> action.invoke());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = primaer ? 40 : 16;
        root.addView(button, lp);
    }
}
