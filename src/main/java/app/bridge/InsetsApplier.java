package app.bridge;

import android.view.View;

import app.obvaro.android.web.MainActivity;

import app.bridge2.NativeBridge;

import h0.n_2;
import h0.u0_2;
import h0.w0_2;

public final class InsetsApplier implements e0.d_2, n_2 {
    public final MainActivity activity;

    public InsetsApplier(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public w0_2 b(View view, w0_2 insets) {
        MainActivity mainActivity = this.activity;
        NativeBridge bridge = MainActivity.sharedBridge;
        x5.g_2.e(view, "<unused var>");
        u0_2 insetsImpl = insets.a;
        y.c_2 barInsets = insetsImpl.f(135);
        x5.g_2.d(barInsets, "getInsets(...)");
        // Example: a keyboard bottom of 900 px and a bar bottom of 48 px give a padding of 852.
        // With the keyboard hidden, max clamps the padding to 0.
        int bottom = barInsets.d;
        y.c_2 imeInsets = insetsImpl.f(8);
        x5.g_2.d(imeInsets, "getInsets(...)");
        View rootView = mainActivity.wurzel;
        if (rootView == null) {
            x5.g_2.h("wurzel");
            throw null;
        }
        // Pads the root only by the part of the keyboard that reaches above the bars.
        rootView.setPadding(0, 0, 0, Math.max(imeInsets.d - bottom, 0));
        // Pixels are converted to dp before reporting; for example, 96 px at density 2.0 gives 48.
        // The int cast truncates any fraction.
        float density = mainActivity.getResources().getDisplayMetrics().density;
        NativeBridge nativeBridge = mainActivity.bridge;
        if (nativeBridge != null) {
            nativeBridge.meldeInsets((int) (barInsets.b / density), (int) (bottom / density), (int) (barInsets.a / density), (int) (barInsets.c / density));
        }
        return insets;
    }

    @Override
    public boolean c() {
        // Stays true until ActivityRunnable kind 0 clears it.
        return this.activity.keepSplash;
    }
}
