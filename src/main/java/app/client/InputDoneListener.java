/*
 * Implementers get a single call with no data; any state they need must be read from their own
 * fields.
 */
package app.client;

/**
 * Told by ViewEditInput when input is done.
 */
public interface InputDoneListener
{
    void onInputDone();
}
