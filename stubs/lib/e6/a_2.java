package e6;

/** A coroutine; i resumes it with a result. */
public abstract class a_2 {
    public abstract void i(Object result);
}
