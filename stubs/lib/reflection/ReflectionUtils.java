package reflection;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** Makes an object of the WebView provider usable through a support-library interface. */
public abstract class ReflectionUtils {
    public static Object castTo(Class type, Object handler) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(type, (InvocationHandler) handler);
    }
}
