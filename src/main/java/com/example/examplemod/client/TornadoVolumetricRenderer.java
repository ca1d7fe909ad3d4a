/*
 * Draws each tornado in a box around the camera by running one fragment shader over a fullscreen
 * quad, blended onto the main render target. A lazily made singleton owns the GL program, the quad
 * and the uniform locations. initialize must succeed once before render draws anything, and it is
 * not retried after a failure. render uploads the camera position, inverse matrix and time once
 * per frame, then each tornado's position and tier before its own draw, and turns cull and depth
 * state back on at the end.
 */
package com.example.examplemod.client;

import com.example.examplemod.TornadoEntity;
import com.example.examplemod.tornado;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30;

/**
 * Renders each tornado near the camera as a raymarched volumetric funnel, blended onto the main
 * render target.
 */
public class TornadoVolumetricRenderer {

    /**
     * Made by the first getInstance call and never replaced, so all callers share one program and
     * quad.
     */
    private static TornadoVolumetricRenderer instance;

    /**
     * GL names stay -1 until initialize makes them; render uses them only once ready is set, which
     * happens after all of them exist.
     */
    private int shaderProgram = -1;
    private int quadVAO = -1;
    private int quadVBO = -1;

    /**
     * Filled after a successful link; GL gives -1 for a uniform the shader lacks or optimises
     * away, and uniform calls on -1 are ignored.
     */
    private int uCameraPosLoc = -1;
    private int uInvViewProjMatLoc = -1;
    private int uTimeLoc = -1;
    private int uTornadoPosLoc = -1;
    private int uTierLoc = -1;

    /**
     * Reused for every matrix upload; render clears it first so each fill starts at position 0.
     */
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);

    /**
     * Set only as the last step of a successful initialize; render returns at once while it is
     * false.
     */
    private boolean ready = false;
    /**
     * Set on the first failure and never cleared, so a failed shader is not tried again.
     */
    private boolean loadFailed = false;

    public static TornadoVolumetricRenderer getInstance() {
        if (instance == null) {
            instance = new TornadoVolumetricRenderer();
        }
        return instance;
    }

    private TornadoVolumetricRenderer() {
        // Singleton constructor
    }

    /**
     * Compiles the tornado shader and builds the fullscreen quad.
     */
    public void initialize() {
        if (ready || loadFailed) return;

        try {
            tornado.LOGGER.info("Initializing volumetric tornado shader...");
            // The program must exist before attachShader runs, because each compiled shader is
            // attached to it.
            shaderProgram = GL30.glCreateProgram();
            // The clouds' fullscreen vertex shader serves the tornado too.
            attachShader(GL30.GL_VERTEX_SHADER, "clouds_volumetric.vsh");
            attachShader(GL30.GL_FRAGMENT_SHADER, "tornado_volumetric.fsh");
            // Attribute bindings take effect at the next link, so they come before glLinkProgram;
            // 0 and 1 match the vertex layout below.
            GL30.glBindAttribLocation(shaderProgram, 0, "Position");
            GL30.glBindAttribLocation(shaderProgram, 1, "UV0");
            GL30.glLinkProgram(shaderProgram);
            // A failed link throws into the catch below, which deletes the program and blocks
            // later attempts.
            if (GL30.glGetProgrami(shaderProgram, GL30.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException("Tornado shader program linking failed: "
                    + GL30.glGetProgramInfoLog(shaderProgram));
            }

            uCameraPosLoc = GL30.glGetUniformLocation(shaderProgram, "uCameraPos");
            uInvViewProjMatLoc = GL30.glGetUniformLocation(shaderProgram, "uInvViewProjMat");
            uTimeLoc = GL30.glGetUniformLocation(shaderProgram, "uTime");
            uTornadoPosLoc = GL30.glGetUniformLocation(shaderProgram, "uTornadoPos");
            uTierLoc = GL30.glGetUniformLocation(shaderProgram, "uTier");

            // Two triangles as a strip: clip-space xyz, then UV, at attribute indices 0 and 1.
            float[] quadVertices = {
                -1.0f, -1.0f, 0.0f,  0.0f, 0.0f,
                 1.0f, -1.0f, 0.0f,  1.0f, 0.0f,
                -1.0f,  1.0f, 0.0f,  0.0f, 1.0f,
                 1.0f,  1.0f, 0.0f,  1.0f, 1.0f
            };
            // The VAO is bound before the buffer and pointers so it records this layout; render
            // then only rebinds the VAO.
            quadVAO = GL30.glGenVertexArrays();
            quadVBO = GL30.glGenBuffers();
            GL30.glBindVertexArray(quadVAO);
            GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, quadVBO);
            GL30.glBufferData(GL30.GL_ARRAY_BUFFER, quadVertices, GL30.GL_STATIC_DRAW);
            GL30.glEnableVertexAttribArray(0);
            // Stride is 5 floats, 20 bytes per vertex; position starts at byte 0 and UV at 3 × 4 =
            // 12.
            GL30.glVertexAttribPointer(0, 3, GL30.GL_FLOAT, false, 5 * Float.BYTES, 0L);
            GL30.glEnableVertexAttribArray(1);
            GL30.glVertexAttribPointer(1, 2, GL30.GL_FLOAT, false, 5 * Float.BYTES, 3L * Float.BYTES);
            GL30.glBindVertexArray(0);

            ready = true;
            tornado.LOGGER.info("TornadoVolumetricRenderer initialized");
        } catch (Exception e) {
            tornado.LOGGER.error("Failed to initialize volumetric tornado shader", e);
            // Nothing past the program exists yet; its shaders go with it.
            GL30.glDeleteProgram(shaderProgram);
            shaderProgram = -1;
            loadFailed = true;
        }
    }

    /**
     * Compiles one shader from the mod's resources onto the program. The shader is flagged for
     * deletion at once, so it is freed together with the program.
     */
    private void attachShader(int type, String name) throws IOException {
        // The leading slash makes getResourceAsStream search from the classpath root, not from
        // this class's package.
        String path = "/assets/tornado/shaders/core/" + name;
        String source;
        try (InputStream stream = TornadoVolumetricRenderer.class.getResourceAsStream(path)) {
            if (stream == null) throw new IOException("Could not find tornado shader resource: " + path);
            source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        int shader = GL30.glCreateShader(type);
        GL30.glShaderSource(shader, source);
        GL30.glCompileShader(shader);
        GL30.glAttachShader(shaderProgram, shader);
        GL30.glDeleteShader(shader);
        // The status is still readable after glDeleteShader because an attached shader is only
        // flagged, not freed; a failed shader stays attached until initialize deletes the program.
        if (GL30.glGetShaderi(shader, GL30.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException(name + " compilation failed: " + GL30.glGetShaderInfoLog(shader));
        }
    }

    /**
     * Renders the funnel of each tornado near the camera.
     * Should be called from RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
     */
    public void render(PoseStack poseStack, float partialTicks, Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Nothing happens before initialize succeeds or while no level is loaded.
        if (!ready || level == null) return;

        // The same search box as the storm clouds of CloudVolumetricRenderer.
        Vec3 cameraPos = camera.getPosition();
        double maxDist = 500.0;
        // The box is 1000 blocks wide in x and z and runs from 200 below to 300 above the camera;
        // at camera y 70 that is y -130 to 370.
        List<TornadoEntity> tornadoes = level.getEntitiesOfClass(TornadoEntity.class, new AABB(
            cameraPos.x - maxDist, cameraPos.y - 200, cameraPos.z - maxDist,
            cameraPos.x + maxDist, cameraPos.y + 300, cameraPos.z + maxDist
        ));
        // Returning before any GL call leaves blend, depth and cull state untouched on frames with
        // no tornado.
        if (tornadoes.isEmpty()) return;

        // JOML's mul multiplies on the right, so this is projection × pose, the full transform
        // into clip space, and the inverse takes clip coordinates back through it.
        Matrix4f invViewProjMatrix = new Matrix4f(RenderSystem.getProjectionMatrix())
            .mul(poseStack.last().pose()).invert();

        mc.getMainRenderTarget().bindWrite(true);
        RenderSystem.enableBlend();
        // Colour becomes src × alpha + dst × (1 − alpha), so alpha 0.25 keeps three quarters of
        // the scene; alpha becomes src + dst × (1 − src).
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        // With depth test off the funnel covers all earlier geometry, with depth writes off later
        // passes still see the scene's depth, and with cull off the quad is drawn whatever its
        // winding.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        GL30.glUseProgram(shaderProgram);
        GL30.glUniform3f(uCameraPosLoc, (float)cameraPos.x, (float)cameraPos.y, (float)cameraPos.z);
        matrixBuffer.clear();
        invViewProjMatrix.get(matrixBuffer);
        GL30.glUniformMatrix4fv(uInvViewProjMatLoc, false, matrixBuffer);
        // Game ticks plus the fraction of the tick being drawn; tick 100 at partial 0.5 gives
        // 100.5.
        GL30.glUniform1f(uTimeLoc, level.getGameTime() + partialTicks);
        GL30.glBindVertexArray(quadVAO);
        // Only position and tier change between draws; each draw blends over the previous ones, so
        // overlapping funnels stack.
        for (TornadoEntity tornadoEntity : tornadoes) {
            GL30.glUniform3f(uTornadoPosLoc, (float)tornadoEntity.getX(), (float)tornadoEntity.getY(), (float)tornadoEntity.getZ());
            GL30.glUniform1f(uTierLoc, tornadoEntity.getTier());
            GL30.glDrawArrays(GL30.GL_TRIANGLE_STRIP, 0, 4);
        }
        GL30.glBindVertexArray(0);
        GL30.glUseProgram(0);

        // Cull, depth test and depth writes go back on whatever they were before render; blending
        // stays enabled with the function set above.
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }
}
