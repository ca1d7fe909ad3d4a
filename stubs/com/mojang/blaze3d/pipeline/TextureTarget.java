// Stand-in for the host's TextureTarget, not the real class: a RenderTarget of the given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(width, height, useDepth, clearError);
    }
}
