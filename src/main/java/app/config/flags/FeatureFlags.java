package app.config.flags;

/**
 * Switches for features that are off unless something turns them on.
 */
public class FeatureFlags {
    /**
     * Enables the stored USB reply-mode workarounds (UsbCrutches).
     */
    public static boolean enabled;
}
