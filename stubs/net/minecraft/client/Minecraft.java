// Stand-in for the host's Minecraft, not the real class: the window, the main render target and
// the level and player that the launcher sets.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name").startsWith("Mac");
    private static Minecraft instance;
    public ClientLevel level;
    public LocalPlayer player;
    public boolean paused;
    private final Window window;
    private final RenderTarget mainRenderTarget;

    public Minecraft(int width, int height) {
        window = new Window(width, height);
        mainRenderTarget = new TextureTarget(width, height, true, ON_OSX);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isPaused() {
        return paused;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
