package ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.obvaro.android.web.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Kind 0 runs the card's action (a Function0). Every other kind ("Weiter"/"Später", kind 3) opens
 * MainActivity and closes the activity it was given.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((Function0) this.target).invoke();
                break;
            default:
                Activity activity = (Activity) this.target;
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
                break;
        }
    }
}
