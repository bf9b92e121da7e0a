package app.client;

public class SharedState {
    /**
     * Starts null; getInstance creates it on first use.
     */
    public static SharedState instance;

    public static synchronized SharedState getInstance() {
        if (instance == null)
            instance = new SharedState();
        return instance;
    }

    public void init() {
    }
}
