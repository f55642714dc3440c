/*
 * Runs submitted commands one at a time, in submission order, on a wrapped executor. execute
 * queues each command as a SerialTask and starts the chain only when no task is active. After its
 * command finishes or throws, each SerialTask calls scheduleNext, which polls the next task and
 * hands it to the wrapped executor. The queue and activeTask are only changed while holding lock.
 */
package unnamed;

import java.util.ArrayDeque;

public class SerialExecutor implements java.util.concurrent.Executor {
    public final ArrayDeque<SerialTask> pendingTasks;
    public final java.util.concurrent.Executor executor;
    public final Object lock;

    public volatile Runnable activeTask;

    public static class SerialTask implements java.lang.Runnable {
        public final SerialExecutor serialExecutor;
        public final java.lang.Runnable runnable;

        public SerialTask(final SerialExecutor serialExecutor, final java.lang.Runnable runnable) {
            this.serialExecutor = serialExecutor;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } finally {
                // Running this in finally keeps the queue moving even when the command throws.
                this.serialExecutor.scheduleNext();
            }

        }

    }

    @Override
    public void execute(final java.lang.Runnable command) {
        synchronized(lock) {
            pendingTasks.add(new SerialTask(this, command));
            if (activeTask == null) {
                scheduleNext();
            }
        }
    }

    public void scheduleNext() {
        synchronized(lock) {
            // An empty queue sets activeTask to null, so the next execute restarts the chain.
            activeTask = pendingTasks.poll();
            if (activeTask != null) {
                executor.execute(activeTask);
            }
        }
    }

    public SerialExecutor(final java.util.concurrent.Executor executor) {
        this.executor = executor;
        this.pendingTasks = new ArrayDeque<>();
        this.lock = new Object();
    }

    public boolean hasPending() {
        boolean pending;
        synchronized(lock) {
            pending = !pendingTasks.isEmpty();
        }
        return pending;
    }

}
