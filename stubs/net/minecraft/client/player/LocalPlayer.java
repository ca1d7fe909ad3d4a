// Stand-in for the host's LocalPlayer, not the real class.
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
}
