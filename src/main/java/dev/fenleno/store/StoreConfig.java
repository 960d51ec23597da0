/*
 * Holds the default bridge server address as a constant.
 */
package dev.fenleno.store;

public final class StoreConfig {
    public static final String BRIDGE_URL = "https://bridge.orbit.maker.example";

    private StoreConfig() {
    }
}
