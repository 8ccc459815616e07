package app.store;

/**
 * Options a resource client is asked to open a resource with.
 */
public interface ResourceOptions
{
}
