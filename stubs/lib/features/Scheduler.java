package features;

/** The wall clock a transport backend is created with. */
public final class Scheduler {
}
