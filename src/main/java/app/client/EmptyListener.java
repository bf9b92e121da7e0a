package app.client;

/**
 * Told by ViewEditInput when input is done.
 */
public interface EmptyListener
{
    void onInputDone();
}
