/*
 * Pairs an optional thread with a TaskManager task type. start runs the thread only when it exists
 * and is not alive, stop interrupts it only while alive, and every other case is just logged.
 */
package tech.brisavik.sdk.core;

public class PayTask {
    Thread thread;
    TaskManager.TaskType tag;

    /**
     * The thread stays null here, so start and stop only log until a thread is supplied.
     */
    PayTask() {
        this.tag = TaskManager.TaskType.UNDEFINED;
    }

    void stop() {
        PcLogger.verbose("PCTask", "Trying to stop the task with thread " + (this.thread != null ? this.thread.getId() : null));

        if (this.thread != null && this.thread.isAlive()) {
            PcLogger.verbose("PCTask", "Thread " + this.thread.getId() + " is alive, stopping...");

            // interrupt only sets the thread's interrupt flag. Whether the thread ends depends on
            // its own code, and the next log prints isAlive as measured right after.
            this.thread.interrupt();

            PcLogger.verbose("PCTask", "Thread " + this.thread.getId() + " stopped successfully: " + this.thread.isAlive());
        } else if (this.thread != null) {
            PcLogger.verbose("PCTask", "Thread " + this.thread.getId() + " is not alive anymore, no need to stop");
        } else {
            PcLogger.verbose("PCTask", "No thread associated with task, nothing to cancel");
        }
    }

    void start() {
        if (this.thread != null && this.thread.isAlive()) {
            PcLogger.verbose("PCTask", "PCTask with tag " + this.tag.name() + " with thread " + this.thread.getId() + " is already started");
        } else if (this.thread != null) {
            PcLogger.verbose("PCTask", "Starting new PCTask with tag " + this.tag.name() + " with thread " + this.thread.getId());
            this.thread.start();
        } else {
            PcLogger.verbose("PCTask", "No thread associated with task, nothing to start");
        }
    }

    public String toString() {
        // Example: "thread = 42/alive; tag = UNDEFINED", with null shown for a missing thread or
        // tag.
        return "thread = " + (this.thread == null ? null : this.thread.getId() + "/" + (this.thread.isAlive() ? "alive" : "dead")) + "; tag = " + (this.tag != null ? this.tag.name() : null);
    }

    PayTask(Thread thread, TaskManager.TaskType tag) {
        this.thread = thread;
        this.tag = tag;
    }
}
