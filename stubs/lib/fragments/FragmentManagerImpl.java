package fragments;

import java.util.ArrayDeque;
import java.util.HashMap;

import androidx.fragment.app.Fragment;

/** The fragments of an activity and the IntentSenders they started, oldest first. */
public final class FragmentManagerImpl {
    public final ArrayDeque pendingIntentSenders = new ArrayDeque<>();
    public final Store fragmentStore = new Store();

    public static final class Store {
        public final HashMap<String, Fragment> active = new HashMap<>();

        public Fragment findFragmentByWho(String who) {
            return active.get(who);
        }
    }
}
