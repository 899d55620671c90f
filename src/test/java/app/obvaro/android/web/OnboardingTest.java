/*
 * Walks a first launch through the onboarding chain. MainActivity without a stored role hands off
 * to RolleActivity, a role card saves the role and opens AlarmRechteActivity, and that screen's
 * last button returns to MainActivity, which then loads the portal. At each step, next takes the
 * hand-off intent, checks its target class and that the sender finishes, and the intent builds the
 * next screen.
 */
package app.obvaro.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import app.obvaro.android.R;
import app.obvaro.android.kiosk.AlarmRechteActivity;
import app.obvaro.android.kiosk.RolleActivity;
import app.obvaro.internal.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * If nothing was started, intent is null and the call on it throws instead of failing the
     * assertion.
     */
    private static Intent next(android.app.Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void ersterStartLaeuftUeberRolleUndRechteZurApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity ohneRolle = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = next(ohneRolle, RolleActivity.class);

        RolleActivity rolle = Robolectric.buildActivity(RolleActivity.class, intent).setup().get();
        ViewGroup karten = (ViewGroup) ((ViewGroup) rolle.findViewById(android.R.id.content)).getChildAt(0);
        // Title, text, then the cards TELEFON, KIND, HUB.
        karten.getChildAt(3).performClick();
        // Child 3 is the KIND card, after title, text and TELEFON, so the saved role is kind.
        assertEquals("kind", app.getSharedPreferences("obvaro_rolle", 0).getString("rolle", null));
        intent = next(rolle, AlarmRechteActivity.class);

        AlarmRechteActivity rechte = Robolectric.buildActivity(AlarmRechteActivity.class, intent).setup().get();
        // Child 2 of the column is expected to open the notification policy access settings.
        rechte.column.getChildAt(2).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(rechte).getNextStartedActivity().getAction());
        // The column's last child must carry the alarm_rechte_spaeter text; clicking it moves on
        // to MainActivity.
        TextView knopf = (TextView) rechte.column.getChildAt(rechte.column.getChildCount() - 1);
        assertEquals(rechte.getString(R.string.alarm_rechte_spaeter), knopf.getText().toString());
        knopf.performClick();
        intent = next(rechte, MainActivity.class);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertFalse(main.isFinishing());
        // With the role saved, the main screen stays open, loads the portal root and reports kind
        // in its bridge context.
        assertEquals(UrlUtils.portal(), shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("kind", MainActivity.bridge.buildContextJson().getString("rolle"));
    }
}
