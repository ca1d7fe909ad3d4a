/*
 * Checks the cloud pass by posting the AFTER_SKY stage into a 96×64 frame from height 80, looking
 * up. It then counts the pixels that differ from the sky clear colour or sums their brightness.
 * Each test enters a fresh level at day time 6000, and afterwards the shared renderer is enabled
 * again, its coverage is set back to 0.5 and the game is unpaused. The cleanup test is ordered
 * last so that no other test renders after it.
 */
package com.example.examplemod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.TornadoEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Clouds drawn through TornadoRenderEvents on the game bus, as the launcher joins them, read back
 * from the main render target.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudRenderTest {
    private static final Vec3 CAMERA = new Vec3(0, 80, 0);
    /**
     * Pitch -60 looks up, by Main.pose's rule that a positive pitch looks down.
     */
    private final PoseStack lookingUp = Main.pose(0, -60);
    private Minecraft mc;
    private ClientLevel level;

    @BeforeEach
    void enterLevel() {
        // The instance outlives each test, so start, which opens the window and registers the
        // subscriber, runs once per JVM.
        mc = Minecraft.getInstance() != null ? Minecraft.getInstance() : Main.start(96, 64);
        level = Main.enterLevel(mc, CAMERA);
        level.dayTime = 6000;
    }

    @AfterEach
    void restoreSettings() {
        CloudVolumetricRenderer.getInstance().setEnabled(true);
        CloudVolumetricRenderer.getInstance().setCloudCoverage(0.5f);
        mc.paused = false;
    }

    private int[] frame(Camera camera, Stage... stages) {
        Main.render(mc, camera, lookingUp, stages);
        return Main.readPixels(mc.getMainRenderTarget());
    }

    /** How many pixels differ from the sky that the frame is cleared to. */
    private long drawn(int[] pixels) {
        // Renders a further frame with no stages, so only the clear colour, and takes its first
        // pixel as the sky; the given pixels were read before it.
        int sky = frame(null)[0];
        return Arrays.stream(pixels).filter(pixel -> pixel != sky).count();
    }

    private long cloudPixels() {
        return drawn(frame(new Camera(CAMERA), Stage.AFTER_SKY));
    }

    private static long brightness(int[] pixels) {
        // Sums R, G and B of every pixel, at most 765 each, so a 96×64 frame tops out at
        // 4,700,160.
        return Arrays.stream(pixels).mapToLong(p -> (p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)).sum();
    }

    @Test
    void drawsCloudsOnANormalFrame() {
        // 96 × 64 / 4 = 1536, a quarter of the 6144 pixels.
        assertTrue(cloudPixels() > 96 * 64 / 4);
    }

    @Test
    void drawsNothingWithoutPlayerWhilePausedOrDisabled() {
        mc.player = null;
        assertEquals(0, cloudPixels());
        // enterLevel restores a player but also swaps in a new level, so later checks use that
        // level rather than the one in the field.
        Main.enterLevel(mc, CAMERA);
        mc.paused = true;
        assertEquals(0, cloudPixels());
        mc.paused = false;
        CloudVolumetricRenderer.getInstance().setEnabled(false);
        assertEquals(0, cloudPixels());
    }

    @Test
    void zeroCoverageGivesClearSky() {
        CloudVolumetricRenderer.getInstance().setCloudCoverage(0);
        assertEquals(0, cloudPixels());
    }

    @Test
    void nearbyTornadoDarkensTheClouds() {
        long clear = brightness(frame(new Camera(CAMERA), Stage.AFTER_SKY));
        // Set 40 blocks ahead in z and 16 below the camera; the frame must lose more than a tenth
        // of its brightness.
        TornadoEntity tornado = new TornadoEntity();
        tornado.setPos(0, 64, 40);
        tornado.setTier(3);
        level.entities.add(tornado);
        assertTrue(brightness(frame(new Camera(CAMERA), Stage.AFTER_SKY)) < clear * 0.9);
    }

    @Test
    void cloudsAtDuskAreLitBrighterThanAtMidnight() {
        level.dayTime = 18000;
        long midnight = brightness(frame(new Camera(CAMERA), Stage.AFTER_SKY));
        level.dayTime = 11500;
        assertTrue(brightness(frame(new Camera(CAMERA), Stage.AFTER_SKY)) > midnight);
    }

    @Test
    void exceptionInARendererIsCaughtAndDrawsNothing() {
        // A null camera goes to every stage; the frame must stay all sky, with no exception
        // reaching the test.
        assertEquals(0, drawn(frame(null, Stage.values())));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void cleanupStopsLaterFrames() {
        CloudVolumetricRenderer.getInstance().cleanup();
        assertEquals(0, cloudPixels());
    }
}
