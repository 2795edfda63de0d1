package com.ixledex.scene;

/**
 * A display mode an application may ask its window for; targets that own no window ignore it.
 */
public final class DisplayMode {
}
