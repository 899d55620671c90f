/*
 * Serves both as the splash-screen keep condition and as the window-insets listener for
 * MainActivity. On each insets pass it pads the root view for the keyboard. It also reports the
 * system-bar and cutout insets, in dp, to the static NativeBridge when one is set. The splash
 * stays visible while the activity's keepSplash is true.
 */
package app.bridge;

import android.view.View;

import app.obvaro.android.web.MainActivity;

import app.bridge2.NativeBridge;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.splashscreen.SplashScreen;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsApplier implements SplashScreen.KeepOnScreenCondition, OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsApplier(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(barInsets, "getInsets(...)");
        // bottom feeds both the padding and the report. For example, a keyboard inset of 900 px
        // with bars of 120 px pads the root by 780, while a hidden keyboard gives max(-120, 0) =
        // 0.
        int bottom = barInsets.bottom;
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(imeInsets, "getInsets(...)");
        View rootView = mainActivity.wurzel;
        if (rootView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("wurzel");
            throw null;
        }
        // Pads the root only by the part of the keyboard that reaches above the bars.
        rootView.setPadding(0, 0, 0, Math.max(imeInsets.bottom - bottom, 0));
        // Pixels are divided by density and truncated, so 72 px at density 2.75 gives 26 dp.
        float density = mainActivity.getResources().getDisplayMetrics().density;
        NativeBridge nativeBridge = MainActivity.bridge;
        if (nativeBridge != null) {
            nativeBridge.meldeInsets((int) (barInsets.top / density), (int) (bottom / density), (int) (barInsets.left / density), (int) (barInsets.right / density));
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        return this.activity.keepSplash;
    }
}
