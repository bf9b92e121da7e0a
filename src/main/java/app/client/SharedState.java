package app.client;

public class SharedState {
    /**
     * Starts null, and nothing in this class assigns it.
     */
    public static SharedState instance;
}
