/*
 * Hooks the client's level rendering on the NeoForge game event bus to draw clouds at the
 * AFTER_SKY stage and the tornado effect at the AFTER_TRANSLUCENT_BLOCKS stage. Each renderer is
 * initialized lazily, on the first frame that reaches its stage with its effect turned on, inside
 * the render callback where the GL context is current. Frames with no level or no player, or
 * frames while the game is paused, draw neither effect. Exceptions thrown while rendering are
 * logged instead of escaping the event handler.
 */
package com.example.examplemod.client;

import com.example.examplemod.TornadoRenderer;
import com.example.examplemod.tornado;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Handles rendering events for the tornado volumetric effect.
 */
@EventBusSubscriber(modid = "tornado", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class TornadoRenderEvents {
    
    /**
     * Each flag is set once the matching initialize call returns and is never cleared, so
     * initialize runs at most once even if it failed inside; a failed cloud shader load is caught
     * later by CloudShaderManager.isReady within render.
     */
    private static boolean tornadoInitialized = false;
    private static boolean cloudsInitialized = false;
    
    private static void ensureTornadoInitialized() {
        if (!tornadoInitialized) {
            TornadoVolumetricRenderer.getInstance().initialize();
            tornadoInitialized = true;
        }
    }
    
    private static void ensureCloudsInitialized() {
        if (!cloudsInitialized) {
            CloudVolumetricRenderer.getInstance().initialize();
            cloudsInitialized = true;
        }
    }
    
    /**
     * Fog color hook; currently does nothing. Clouds are drawn from onRenderLevelStage.
     */
    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
    }
    
    /**
     * Main render event for tornado and clouds.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        
        // Safety checks
        if (mc.level == null || mc.player == null) {
            return;
        }
        
        // Skip during pause menu
        if (mc.isPaused()) {
            return;
        }
        
        PoseStack poseStack = event.getPoseStack();
        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        Camera camera = event.getCamera();
        
        // Render volumetric clouds after the sky
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The enabled check comes before initialization, so clouds turned off before their
            // first frame create no cloud GL objects.
            if (CloudVolumetricRenderer.getInstance().isEnabled()) {
                ensureCloudsInitialized();
                try {
                    CloudVolumetricRenderer.getInstance().render(poseStack, partialTicks, camera);
                } catch (Exception e) {
                    tornado.LOGGER.error("Error rendering volumetric clouds", e);
                }
            }
        }
        
        // Render tornado after translucent blocks
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            if (TornadoRenderer.isUsingVolumetricShaders()) {
                ensureTornadoInitialized();
                try {
                    TornadoVolumetricRenderer.getInstance().render(poseStack, partialTicks, camera);
                } catch (Exception e) {
                    tornado.LOGGER.error("Error rendering tornado volumetrics", e);
                }
            }
        }
    }
}
