package lanvodor.takberat.al3ed;

/**
 * A background fetch for the track info dialog that the activity can cancel.
 */
interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
