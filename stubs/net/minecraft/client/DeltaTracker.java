// Stand-in for the host's DeltaTracker, not the real class: a fixed partial tick.
package net.minecraft.client;

public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    /**
     * runsNormally is ignored here; the game's timer uses it.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
