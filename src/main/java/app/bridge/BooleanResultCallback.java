package app.bridge;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;

/**
 * Depending on kind, converts a Boolean result to a string for the wrapped Function1, converts a
 * string back to a Boolean, or formats collection elements.
 */
public final class BooleanResultCallback implements Function1 {
    public final int kind;
    public final Object payload;

    public BooleanResultCallback(int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ((Function1) this.payload).invoke(((Boolean) obj).booleanValue() ? "erteilt" : "abgelehnt");
                break;
            case 1:
                // An element that is the payload collection itself is shown as "(this Collection)"
                // instead of being formatted again.
                return obj == ((AbstractCollection) this.payload) ? "(this Collection)" : String.valueOf(obj);
            default:
                ((Function1) this.payload).invoke(Boolean.valueOf(((String) obj).equals("erteilt")));
                break;
        }
        return Unit.INSTANCE;
    }
}
