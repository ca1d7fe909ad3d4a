// Stand-in for the host's RenderTarget, not the real class: a GL framebuffer with a colour texture
// (and a depth buffer when asked), cleared, bound and blitted with real GL calls.
package com.mojang.blaze3d.pipeline;

import static org.lwjgl.opengl.GL30.*;

import java.nio.ByteBuffer;

public abstract class RenderTarget {
    public final int width;
    public final int height;
    private final int frameBufferId;
    private final int colorTextureId;
    private final int depthBufferId;
    private final float[] clearColor = new float[4];
    private static int blitProgram;
    private static int blitVertexArray;

    protected RenderTarget(int width, int height, boolean useDepth, boolean clearError) {
        this.width = width;
        this.height = height;
        colorTextureId = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, colorTextureId);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        frameBufferId = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTextureId, 0);
        depthBufferId = useDepth ? glGenRenderbuffers() : 0;
        if (useDepth) {
            glBindRenderbuffer(GL_RENDERBUFFER, depthBufferId);
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT24, width, height);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depthBufferId);
        }
        clear(clearError);
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    public void clear(boolean clearError) {
        bindWrite(true);
        glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        glClearDepth(1.0);
        // The game clears depth only for a target made with depth; this stub always includes the
        // depth bit.
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        if (clearError) glGetError();
        unbindWrite();
    }

    public void bindWrite(boolean setViewport) {
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) glViewport(0, 0, width, height);
    }

    public void unbindWrite() {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws the colour texture over the bound target's area of the given size, with the current
     * blend state unless disableBlend.
     */
    public void blitToScreen(int width, int height, boolean disableBlend) {
        if (blitProgram == 0) {
            blitProgram = glCreateProgram();
            glAttachShader(blitProgram, compile(GL_VERTEX_SHADER, "#version 150\nout vec2 uv;\nvoid main() {\n"
                + "uv = vec2(gl_VertexID & 1, gl_VertexID >> 1);\ngl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);\n}"));
            glAttachShader(blitProgram, compile(GL_FRAGMENT_SHADER, "#version 150\nuniform sampler2D image;\nin vec2 uv;\n"
                + "out vec4 color;\nvoid main() {\ncolor = texture(image, uv);\n}"));
            glLinkProgram(blitProgram);
            blitVertexArray = glGenVertexArrays();
        }
        // The game's blit also masks alpha writes and turns off depth test and depth writes while
        // drawing; this stub sets only the viewport and, if asked, disables blend.
        glViewport(0, 0, width, height);
        if (disableBlend) glDisable(GL_BLEND);
        glUseProgram(blitProgram);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, colorTextureId);
        glBindVertexArray(blitVertexArray);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glBindVertexArray(0);
        glUseProgram(0);
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        return shader;
    }

    public void destroyBuffers() {
        glDeleteFramebuffers(frameBufferId);
        glDeleteTextures(colorTextureId);
        if (depthBufferId != 0) glDeleteRenderbuffers(depthBufferId);
    }
}
