package app.client;

/**
 * Marker interface with no methods; implementing it requires nothing.
 */
public interface EmptyListener
{
}
