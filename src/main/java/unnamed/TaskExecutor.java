package unnamed;

/**
 * A TaskExecutor
 */
public interface TaskExecutor {
    /**
     * Shutdown the executor
     */
    void shutdown();

    /**
     * Execute the runnable
     *
     * @param runnable the runnable
     */
    void execute(final Runnable runnable);
}
