/*
 * Runnable that carries a fixed text and integer and, when run, hands both to its owning
 * BackgroundTask's process method.
 */
package app.task;

public class TaskRunnable implements Runnable {
    public final BackgroundTask owner;
    public final String input;
    public final int value;

    public TaskRunnable(BackgroundTask owner, String input, int value) {
        this.owner = owner;
        this.input = input;
        this.value = value;
    }

    @Override
    public void run() {
        owner.process(input, value);
    }
}
