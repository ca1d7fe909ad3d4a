/*
 * Holds one integer tier per entity, read and written through plain accessors and zero until
 * setTier is called.
 */
package com.example.examplemod;

import net.minecraft.world.entity.Entity;

/**
 * A tornado in the level. Its tier sets how wide it is and how far its storm clouds reach.
 */
public class TornadoEntity extends Entity {
    private int tier;

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }
}
