package events;

/**
 * Marks a listener that SystemEventDispatcher keeps for system events.
 */
public interface SystemEventListener {
}
