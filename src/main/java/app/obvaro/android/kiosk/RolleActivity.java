/*
 * Builds a fixed screen that offers three device roles, TELEFON, KIND and HUB, as tappable cards
 * between a title block and a closing hint. onCreate assembles the whole view tree once and hands
 * the column to addRoleCard, which gives each card a RoleClickListener carrying its role.
 */
package app.obvaro.android.kiosk;

import app.role.DeviceRole;
import ui.RoleClickListener;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obvaro.android.R;

import androidx.appcompat.app.AppCompatActivity;

public final class RolleActivity extends AppCompatActivity {

    public static final int NO_ROLE;

    static {
        NO_ROLE = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(64, 96, 64, 96);
        col.setBackgroundColor(getColor(R.color.paper));

        var titel = new TextView(this);
        titel.setText(getString(R.string.rolle_titel));
        // Unit 2 is sp, so text scales with the user's font setting.
        titel.setTextSize(2, 24f);
        titel.setTypeface(Typeface.DEFAULT_BOLD);
        titel.setTextColor(getColor(R.color.tinte));
        col.addView(titel);

        var infotext = new TextView(this);
        infotext.setText(getString(R.string.rolle_text));
        infotext.setTextSize(2, 14f);
        infotext.setPadding(0, 12, 0, 32);
        infotext.setTextColor(getColor(R.color.gedaempft));
        col.addView(infotext);

        // Cards appear in call order, so this is their order on screen, top to bottom.
        addRoleCard(col, R.string.rolle_telefon, R.string.rolle_telefon_sub, DeviceRole.TELEFON);
        addRoleCard(col, R.string.rolle_kind, R.string.rolle_kind_sub, DeviceRole.KIND);
        addRoleCard(col, R.string.rolle_hub, R.string.rolle_hub_sub, DeviceRole.HUB);

        var hinweis = new TextView(this);
        hinweis.setText(getString(R.string.rolle_aenderbar));
        hinweis.setTextSize(2, 12f);
        // Top padding of 28 separates the hint from the last card.
        hinweis.setPadding(0, 28, 0, 0);
        hinweis.setTextColor(getColor(R.color.gedaempft));
        col.addView(hinweis);

        setContentView(col);
    }

    /**
     * Unlike the permission cards, every role card is always clickable and focusable; the tap is
     * handled by RoleClickListener with this activity and the given role.
     */
    public final void addRoleCard(LinearLayout col, int titelRes, int textRes, DeviceRole rolle) {
        var card = new LinearLayout(this);
        // The title sits above its subtitle.
        card.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins are in pixels, not dp, so their visual size varies with screen
        // density.
        card.setPadding(40, 36, 40, 36);
        card.setBackgroundResource(R.drawable.karte_hintergrund);
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(new RoleClickListener(this, rolle));
        var titel = new TextView(this);
        titel.setText(getString(titelRes));
        titel.setTextSize(2, 17f);
        titel.setTypeface(Typeface.DEFAULT_BOLD);
        titel.setTextColor(getColor(R.color.tinte));
        card.addView(titel);
        var text = new TextView(this);
        text.setText(getString(textRes));
        text.setTextSize(2, 13f);
        text.setPadding(0, 4, 0, 0);
        text.setTextColor(getColor(R.color.gedaempft));
        card.addView(text);
        // Full width and wrapped height; the 24-pixel bottom margin spaces the cards apart.
        var params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = 24;
        col.addView(card, params);
    }
}
