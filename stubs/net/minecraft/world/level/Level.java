// Stand-in for the host's Level, not the real class: its entities, day time, game time and sky
// darkness.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class Level {
    public static final int TICKS_PER_DAY = 24000;
    public final List<Entity> entities = new ArrayList<>();
    public long dayTime;
    public long gameTime;

    /** The fraction of the day: 0.25 at noon (day time 6000), when the sun is overhead. */
    public float getTimeOfDay(float partialTick) {
        return (dayTime % TICKS_PER_DAY + partialTick) / TICKS_PER_DAY;
    }

    /**
     * How many steps the sky is darkened, from 0 while the sun is well up to 11 at midnight, as the
     * host counts it.
     */
    public int getSkyDarken() {
        // Ignores rain and thunder, which also darken the host's sky.
        float sunHeight = (float) Math.sin(getTimeOfDay(0) * Math.PI * 2);
        float brightness = Math.max(0, Math.min(1, 0.5f + 2 * sunHeight));
        return (int) ((1 - brightness) * 11);
    }

    public long getGameTime() {
        return gameTime;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            // Tests only the entity's position; the host tests whether its bounding box touches
            // the box.
            if (type.isInstance(entity)
                    && entity.getX() >= box.minX && entity.getX() <= box.maxX
                    && entity.getY() >= box.minY && entity.getY() <= box.maxY
                    && entity.getZ() >= box.minZ && entity.getZ() <= box.maxZ) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
