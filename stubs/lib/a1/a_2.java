package a1;

/** Steps that assemble an encoder's field descriptions; the encoders keep none of the results. */
public abstract class a_2 {
    public static Object m(Object descriptor) {
        return descriptor;
    }

    public static Object g(Class annotationType, Object annotation) {
        return annotation;
    }

    public static Object i(Object descriptor, int tag) {
        return descriptor;
    }
}
