/*
 * Posts the AFTER_TRANSLUCENT_BLOCKS stage into a 96×64 frame from height 70, turned 30 degrees in
 * yaw. It renders once with an empty level and once with a tier-2 tornado at (-60, 64, 100). The
 * pixel where a point on the funnel's axis projects must change, and the pixel half a screen
 * across must stay as in the empty frame.
 */
package com.example.examplemod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.TornadoEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;

import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

/**
 * The tornado drawn through TornadoRenderEvents on the game bus, read back from the main render
 * target.
 */
class TornadoRenderTest {
    private static final Vec3 CAMERA = new Vec3(0, 70, 0);
    private static final int WIDTH = 96;
    private static final int HEIGHT = 64;
    private final PoseStack lookingAhead = Main.pose(30, 0);

    private int[] translucentStage() {
        Minecraft mc = Minecraft.getInstance();
        Main.render(mc, new Camera(CAMERA), lookingAhead, Stage.AFTER_TRANSLUCENT_BLOCKS);
        return Main.readPixels(mc.getMainRenderTarget());
    }

    @Test
    void drawsTheFunnelAtTheTornadosScreenPosition() {
        Minecraft mc = Minecraft.getInstance() != null ? Minecraft.getInstance() : Main.start(WIDTH, HEIGHT);
        ClientLevel level = Main.enterLevel(mc, CAMERA);
        int[] empty = translucentStage();
        // One distinct colour means nothing was drawn over the clear.
        assertEquals(1, Arrays.stream(empty).distinct().count());

        TornadoEntity tornado = new TornadoEntity();
        tornado.setPos(-60, 64, 100);
        tornado.setTier(2);
        level.entities.add(tornado);
        int[] pixels = translucentStage();

        // Where a point 20 blocks up the funnel's axis lands on the screen.
        Vector4f clip = new Vector4f(-60, 84 - 70, 100, 1).mul(lookingAhead.last().pose()).mul(RenderSystem.getProjectionMatrix());
        // The point is given relative to the camera (84 − 70 = 14 up; x and z need no shift with
        // the camera at 0, 0). NDC x 0 maps to round(47.5) = 48.
        int x = Math.round((clip.x / clip.w + 1) / 2 * (WIDTH - 1));
        // Y is flipped because readPixels returns the top row first, so NDC y 1 is row 0.
        int y = Math.round((1 - clip.y / clip.w) / 2 * (HEIGHT - 1));
        assertNotEquals(empty[0], pixels[y * WIDTH + x]);
        // (x + 48) % 96 wraps to the column half a screen away.
        assertEquals(empty[0], pixels[y * WIDTH + (x + WIDTH / 2) % WIDTH]);
    }
}
