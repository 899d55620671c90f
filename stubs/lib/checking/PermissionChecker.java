package checking;

/** The clock of time since boot a transport backend is created with. */
public final class PermissionChecker {
}
