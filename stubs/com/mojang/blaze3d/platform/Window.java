// Stand-in for the host's Window, not the real class: a hidden GLFW window with a GL 3.2 core context.
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/**
 * Reports only the constructor's width and height, because this stub never tracks resizes or
 * framebuffer scaling as the game's window does.
 */
public class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start (is there a display?)");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        long handle = glfwCreateWindow(width, height, "tornado", 0, 0);
        if (handle == 0) throw new IllegalStateException("No GL 3.2 core context");
        glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
