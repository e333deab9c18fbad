/*
 * A single callback without arguments; it carries no details of the change.
 */
package net.vallara.gartatia.config;

/**
 * Told when the ad config has been replaced (see AdConfig.updateConfig). May be called on any
 * thread.
 */
public interface AcbConfigChangeListener {
    void onChanged();
}
