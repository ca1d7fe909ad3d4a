// Stand-in for the host's RenderSystem, not the real class: real GL state calls and the projection
// matrix that the launcher sets.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager.DestFactor;
import com.mojang.blaze3d.platform.GlStateManager.SourceFactor;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;

/**
 * These go straight to GL; the game's versions assert the render thread and skip calls whose state
 * GlStateManager already holds.
 */
public class RenderSystem {
    private static final Matrix4f projectionMatrix = new Matrix4f();

    public static void setProjectionMatrix(Matrix4f matrix) {
        projectionMatrix.set(matrix);
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void enableBlend() {
        GL14.glEnable(GL14.GL_BLEND);
    }

    public static void blendFuncSeparate(SourceFactor srcRgb, DestFactor dstRgb, SourceFactor srcAlpha, DestFactor dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb.value, dstRgb.value, srcAlpha.value, dstAlpha.value);
    }

    public static void enableDepthTest() {
        GL14.glEnable(GL14.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL14.glDisable(GL14.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean flag) {
        GL14.glDepthMask(flag);
    }

    public static void enableCull() {
        GL14.glEnable(GL14.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL14.glDisable(GL14.GL_CULL_FACE);
    }
}
