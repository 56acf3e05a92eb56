/**
 * Callback with no arguments, invoked once a watched thread has finished.
 */
public interface ThreadFinishListener {
    void threadFinished();
}
