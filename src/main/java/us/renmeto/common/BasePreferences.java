package us.renmeto.common;

/**
 * Base of the app's preference holders.
 */
public abstract class BasePreferences {
}
