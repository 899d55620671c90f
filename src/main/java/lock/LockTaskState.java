package lock;

/** Whether the app has pinned itself with lock task mode (kiosk.enable). */
public final class LockTaskState {
    public static volatile boolean isLocked;
}
