package app.bridge;

import bridge.ResultCallback;

public final class BooleanResultCallback implements w5.l_2 {
    public final int kind;
    public final Object payload;

    public BooleanResultCallback(int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
    }

    @Override
    public final Object j(Object obj) {
        switch (this.kind) {
            case 0:
                ((w5.l_2) this.payload).j(((Boolean) obj).booleanValue() ? "erteilt" : "abgelehnt");
                break;
            case 1:
                // Comparing by identity prints a self-reference as "(this Collection)" instead of
                // recursing forever.
                return obj == ((k5.d_2) this.payload) ? "(this Collection)" : String.valueOf(obj);
            default:
                ((ResultCallback) this.payload).j(Boolean.valueOf(((String) obj).equals("erteilt")));
                break;
        }
        return j5.i_2.a;
    }
}
