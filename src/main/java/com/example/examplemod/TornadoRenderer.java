/*
 * isUsingVolumetricShaders keeps no state and returns true on every call.
 */
package com.example.examplemod;

/**
 * Chooses how tornadoes are drawn.
 */
public class TornadoRenderer {
    /**
     * Returns whether tornadoes are drawn by the volumetric shaders, which they are by default.
     */
    public static boolean isUsingVolumetricShaders() {
        return true;
    }
}
