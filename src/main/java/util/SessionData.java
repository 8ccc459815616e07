package util;

/**
 * Type of GameEngine.sessionData, a slot that nothing in the program fills or reads.
 */
public class SessionData {
}
