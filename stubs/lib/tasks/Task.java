package tasks;

/** Work that completes once, with a result. */
public class Task {
    public Object result;
    public boolean complete;

    public void setResult(Object result) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.result = result;
        this.complete = true;
    }
}
