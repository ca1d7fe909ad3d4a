/*
 * Holds the mod's shared logger, named tornado, which other classes write to; constructing the mod
 * only logs that it loaded.
 */
package com.example.examplemod;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main class, constructed by the loader. Its client renderers subscribe to the game
 * event bus through TornadoRenderEvents.
 */
@Mod("tornado")
public class tornado {
    public static final Logger LOGGER = LoggerFactory.getLogger("tornado");

    public tornado() {
        LOGGER.info("Tornado mod loaded");
    }
}
