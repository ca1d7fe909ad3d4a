// Stand-in for the host's GlStateManager, not the real class: the blend factors as GL values.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

public class GlStateManager {
    public enum SourceFactor {
        /**
         * The game's enum lists all GL blend factors.
         */
        SRC_ALPHA(GL11.GL_SRC_ALPHA), ONE(GL11.GL_ONE);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
