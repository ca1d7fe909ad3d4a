/*
 * Draws the volumetric cloud shader as a fullscreen quad into an off-screen buffer half the window
 * size, then blends that buffer over the main render target. Each render call first recreates the
 * buffers if the window size changed. It then builds the inverse view-projection matrix and the
 * sun direction and brightness from the level, and finds the nearest tornado inside a search box
 * for the storm uniforms. After drawing and blitting, it records this frame's view-projection
 * matrix. initialize must run first, so that the shader manager is ready and the quad's vertex
 * array exists; render returns early while clouds are disabled or the shader is not ready.
 */
package com.example.examplemod.client;

import com.example.examplemod.TornadoEntity;
import com.example.examplemod.tornado;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30;

/**
 * Renders volumetric clouds into a half-resolution buffer and blits them onto the main render target.
 */
public class CloudVolumetricRenderer {
    
    private static CloudVolumetricRenderer instance;
    
    // Render targets
    private RenderTarget cloudTarget;  // Half-resolution cloud buffer
    private int targetWidth = 0;
    private int targetHeight = 0;
    
    // Cloud buffer size relative to the screen
    private static final float RESOLUTION_SCALE = 0.5f;
    
    // Fullscreen quad
    private int quadVAO = -1;
    private int quadVBO = -1;
    
    // Cloud parameters (can be configured)
    private float cloudCoverage = 0.5f;
    private float cloudAltitude = 192.0f;
    private float cloudThickness = 64.0f;
    private float windSpeed = 1.0f;
    /**
     * Starts as (1, 0, 0.3) normalized, about (0.958, 0, 0.287).
     */
    private Vector3f windDirection = new Vector3f(1.0f, 0.0f, 0.3f).normalize();
    
    // Previous frame state
    private RenderTarget previousFrame;
    /**
     * previousFrame is created and destroyed together with cloudTarget, and this matrix and
     * hasPreviousFrame are updated after every drawn frame; the flag goes back to false whenever
     * the targets are recreated.
     */
    private Matrix4f previousViewProjMatrix = new Matrix4f();
    private boolean hasPreviousFrame = false;
    
    private boolean enabled = true;
    
    public static CloudVolumetricRenderer getInstance() {
        if (instance == null) {
            instance = new CloudVolumetricRenderer();
        }
        return instance;
    }
    
    private CloudVolumetricRenderer() {
        // Singleton constructor
    }
    
    /**
     * Initializes the cloud renderer.
     */
    public void initialize() {
        // Shader setup comes first; if it fails, the quad is still built, but render returns early
        // because isReady stays false.
        CloudShaderManager.getInstance().initialize();
        createFullscreenQuad();
        tornado.LOGGER.info("CloudVolumetricRenderer initialized");
    }
    
    private void createFullscreenQuad() {
        if (quadVAO > 0) return;
        
        // Fullscreen quad as two triangles
        float[] quadVertices = {
            // Position         // UV
            -1.0f,  1.0f, 0.0f,  0.0f, 1.0f,
            -1.0f, -1.0f, 0.0f,  0.0f, 0.0f,
             1.0f, -1.0f, 0.0f,  1.0f, 0.0f,
            
            -1.0f,  1.0f, 0.0f,  0.0f, 1.0f,
             1.0f, -1.0f, 0.0f,  1.0f, 0.0f,
             1.0f,  1.0f, 0.0f,  1.0f, 1.0f
        };
        
        // Each vertex is 5 floats: x, y, z in clip space, where -1 to 1 spans the whole viewport,
        // then u, v from 0 to 1. Two triangles of 3 vertices cover the screen, which is why the
        // draw call uses 6 vertices.
        quadVAO = GL30.glGenVertexArrays();
        quadVBO = GL30.glGenBuffers();
        
        GL30.glBindVertexArray(quadVAO);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, quadVBO);
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, quadVertices, GL30.GL_STATIC_DRAW);
        
        // Position attribute
        GL30.glEnableVertexAttribArray(0);
        // The stride is 5 * 4 = 20 bytes; position sits at offset 0 and UV at offset 3 * 4 = 12
        // bytes. Locations 0 and 1 must match the glBindAttribLocation calls in
        // CloudShaderManager.
        GL30.glVertexAttribPointer(0, 3, GL30.GL_FLOAT, false, 5 * Float.BYTES, 0L);
        
        // UV attribute
        GL30.glEnableVertexAttribArray(1);
        GL30.glVertexAttribPointer(1, 2, GL30.GL_FLOAT, false, 5 * Float.BYTES, 3L * Float.BYTES);
        
        GL30.glBindVertexArray(0);
    }
    
    private void updateRenderTarget(int screenWidth, int screenHeight) {
        // The cast truncates: a 1920x1080 window gives 960x540, and a width of 1367 gives 683.
        int newWidth = (int)(screenWidth * RESOLUTION_SCALE);
        int newHeight = (int)(screenHeight * RESOLUTION_SCALE);
        
        // Both targets are rebuilt together when missing or when the scaled size changes, so they
        // always share one size; the old GL buffers are destroyed first.
        if (cloudTarget == null || targetWidth != newWidth || targetHeight != newHeight) {
            if (cloudTarget != null) {
                cloudTarget.destroyBuffers();
            }
            if (previousFrame != null) {
                previousFrame.destroyBuffers();
            }
            
            // No depth buffer is requested, since the quad is drawn with depth testing off; the
            // transparent clear color leaves pixels the shader does not cover see-through when
            // blitted.
            cloudTarget = new TextureTarget(newWidth, newHeight, false, Minecraft.ON_OSX);
            cloudTarget.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            
            previousFrame = new TextureTarget(newWidth, newHeight, false, Minecraft.ON_OSX);
            previousFrame.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            
            targetWidth = newWidth;
            targetHeight = newHeight;
            hasPreviousFrame = false;
            
            tornado.LOGGER.debug("Created cloud render targets: {}x{}", newWidth, newHeight);
        }
    }
    
    /**
     * Renders volumetric clouds.
     * Should be called from RenderLevelStageEvent.Stage.AFTER_SKY
     */
    public void render(PoseStack poseStack, float partialTicks, Camera camera) {
        if (!enabled || !CloudShaderManager.getInstance().isReady()) {
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        
        int screenWidth = mc.getWindow().getWidth();
        int screenHeight = mc.getWindow().getHeight();
        
        updateRenderTarget(screenWidth, screenHeight);
        
        // Get matrices
        Matrix4f projectionMatrix = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f modelViewMatrix = new Matrix4f(poseStack.last().pose());
        // viewProj = projection * modelView, so the pose is applied to a point first; the inverse
        // maps clip-space coordinates back into the pose's space and is what the shader receives.
        Matrix4f viewProjMatrix = new Matrix4f(projectionMatrix).mul(modelViewMatrix);
        Matrix4f invViewProjMatrix = new Matrix4f(viewProjMatrix).invert();
        
        // Get camera position
        Vec3 cameraPos = camera.getPosition();
        
        // Get sun direction from world time
        float timeOfDay = level.getTimeOfDay(partialTicks);
        // One full day maps to one turn of 2π. For timeOfDay 0.25 the angle is π/2, and (0, 1,
        // 0.3) normalizes to about (0, 0.958, 0.287); for 0 the result is about (0.958, 0, 0.287).
        float sunAngle = timeOfDay * (float)Math.PI * 2.0f;
        Vector3f sunDirection = new Vector3f(
            (float)Math.cos(sunAngle),
            (float)Math.sin(sunAngle),
            0.3f
        ).normalize();
        
        // Calculate sun intensity based on day/night; the level counts sky darkening in steps, 0 to 11
        float skyDarkness = level.getSkyDarken() / 11.0f;
        // Example: skyDarken 4 gives 4/11 ≈ 0.364 darkness and 0.636 intensity; 0 gives full
        // intensity and 11 gives 0.
        float sunIntensity = 1.0f - skyDarkness;
        
        // Find nearby tornado for storm clouds
        TornadoEntity nearestTornado = findNearestTornado(level, cameraPos);
        
        // Render clouds to our buffer
        renderCloudsToTarget(invViewProjMatrix, cameraPos, sunDirection, sunIntensity, partialTicks, nearestTornado);
        
        // Blit clouds to screen with blending
        blitCloudsToScreen(screenWidth, screenHeight);
        
        // Remember this frame's matrix
        previousViewProjMatrix.set(viewProjMatrix);
        hasPreviousFrame = true;
    }
    
    private TornadoEntity findNearestTornado(Level level, Vec3 cameraPos) {
        // The box reaches 500 blocks each way horizontally, 200 below and 300 above the camera.
        // Ranking uses straight-line distance, so a tornado near a box corner can be about 707
        // blocks away horizontally and still count.
        double maxDist = 500.0;
        AABB searchBox = new AABB(
            cameraPos.x - maxDist, cameraPos.y - 200, cameraPos.z - maxDist,
            cameraPos.x + maxDist, cameraPos.y + 300, cameraPos.z + maxDist
        );
        
        List<TornadoEntity> tornadoes = level.getEntitiesOfClass(TornadoEntity.class, searchBox);
        TornadoEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (TornadoEntity tornado : tornadoes) {
            double dist = tornado.position().distanceTo(cameraPos);
            // Strict less-than keeps the first tornado found on a tie; an empty list leaves null,
            // which turns the storm uniforms off.
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = tornado;
            }
        }
        
        return nearest;
    }
    
    private void renderCloudsToTarget(Matrix4f invViewProjMatrix, Vec3 cameraPos, Vector3f sunDirection, 
                                      float sunIntensity, float partialTicks, TornadoEntity tornado) {
        CloudShaderManager shader = CloudShaderManager.getInstance();
        
        // Bind cloud render target
        cloudTarget.clear(Minecraft.ON_OSX);
        // Clearing drops the previous frame's clouds; bindWrite(true) also sets the viewport to
        // the half-size target, so the quad fills the buffer rather than the window.
        cloudTarget.bindWrite(true);
        
        // Set up GL state
        RenderSystem.enableBlend();
        // Color is blended by source alpha; alpha uses ONE and ONE_MINUS_SRC_ALPHA, so the
        // buffer's alpha builds up the cloud coverage used in the later blit.
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        // The target has no depth attachment and the quad must reach every pixel whatever its
        // winding, so depth testing, depth writes and culling are turned off here and turned back
        // on at the end of the method.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        
        // Bind shader
        shader.bind();
        
        // Set uniforms
        shader.setCameraPosition((float)cameraPos.x, (float)cameraPos.y, (float)cameraPos.z);
        shader.setInverseViewProjectionMatrix(invViewProjMatrix);
        shader.setTime(Minecraft.getInstance().level.getGameTime() + partialTicks);
        shader.setSunDirection(sunDirection.x, sunDirection.y, sunDirection.z);
        shader.setSunIntensity(sunIntensity);
        shader.setScreenSize(targetWidth, targetHeight);
        shader.setCloudCoverage(cloudCoverage);
        shader.setCloudAltitude(cloudAltitude);
        shader.setCloudThickness(cloudThickness);
        shader.setWindDirection(windDirection.x, windDirection.y, windDirection.z);
        shader.setWindSpeed(windSpeed);
        
        // Set storm uniforms
        if (tornado != null) {
            shader.setStormActive(true);
            shader.setStormCenter((float)tornado.getX(), (float)tornado.getY(), (float)tornado.getZ());
            // The radius grows by 30 blocks per tier from a base of 50: tier 0 gives 50 and tier 3
            // gives 140.
            float stormRadius = 50.0f + tornado.getTier() * 30.0f;
            shader.setStormRadius(stormRadius);
        } else {
            shader.setStormActive(false);
        }
        
        // Draw fullscreen quad
        GL30.glBindVertexArray(quadVAO);
        GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 6);
        GL30.glBindVertexArray(0);
        
        shader.unbind();
        
        // Unbind cloud target
        cloudTarget.unbindWrite();
        
        // Restore GL state
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }
    
    private void blitCloudsToScreen(int screenWidth, int screenHeight) {
        // Draws onto the main render target with its viewport; blitToScreen spreads the half-size
        // texture over the full screen size, so each cloud texel covers about 2x2 pixels, blended
        // by alpha over the sky already drawn.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        RenderSystem.disableDepthTest();
        
        // Blit using RenderTarget's built-in method
        cloudTarget.blitToScreen(screenWidth, screenHeight, false);
        
        RenderSystem.enableDepthTest();
    }
    
    /**
     * Sets the cloud enabled state.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Returns whether clouds are enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Sets the cloud coverage (0-1).
     */
    public void setCloudCoverage(float coverage) {
        // Clamped to 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0. The other setters store their
        // values as given.
        this.cloudCoverage = Math.max(0.0f, Math.min(1.0f, coverage));
    }
    
    /**
     * Sets the cloud altitude.
     */
    public void setCloudAltitude(float altitude) {
        this.cloudAltitude = altitude;
    }
    
    /**
     * Sets the cloud thickness.
     */
    public void setCloudThickness(float thickness) {
        this.cloudThickness = thickness;
    }
    
    /**
     * Sets the wind speed.
     */
    public void setWindSpeed(float speed) {
        this.windSpeed = speed;
    }
    
    /**
     * Sets the wind direction.
     */
    public void setWindDirection(Vector3f direction) {
        // Copies the components into the existing vector, so later changes to the caller's vector
        // have no effect, then normalizes; a zero vector yields NaN components.
        this.windDirection.set(direction).normalize();
    }
    
    /**
     * Cleans up resources.
     */
    public void cleanup() {
        // Handles go back to -1 and targets to null, so a later initialize and render would
        // rebuild them. The shader manager is cleaned last, which makes isReady false, so render
        // returns before it can reach the null targets.
        if (quadVAO > 0) {
            GL30.glDeleteVertexArrays(quadVAO);
            quadVAO = -1;
        }
        if (quadVBO > 0) {
            GL30.glDeleteBuffers(quadVBO);
            quadVBO = -1;
        }
        if (cloudTarget != null) {
            cloudTarget.destroyBuffers();
            cloudTarget = null;
        }
        if (previousFrame != null) {
            previousFrame.destroyBuffers();
            previousFrame = null;
        }
        CloudShaderManager.getInstance().cleanup();
    }
}
