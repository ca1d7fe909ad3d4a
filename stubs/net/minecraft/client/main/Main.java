// Stand-in for the host's launcher, not the real class: it does the host's part and no more. It
// opens the window, loads the tornado mod, registers its event subscriber as the loader does, sets
// up a level, camera and projection, posts the render events for each frame and writes the main
// render target to a PNG.
package net.minecraft.client.main;

import com.example.examplemod.TornadoEntity;
import com.example.examplemod.client.TornadoRenderEvents;
import com.example.examplemod.tornado;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class Main {
    private static final String USAGE = "usage: Main [--size WIDTHxHEIGHT] [--camera x,y,z,yaw,pitch] [--time TICKS]"
        + " [--tornado x,y,z,tier]... [--frames N] [--out FILE.png]";

    /**
     * The game's launcher main starts the full client and its loop; this one renders the requested
     * frames offscreen, writes the last one as a PNG and returns.
     */
    public static void main(String[] args) throws IOException {
        int[] size = {854, 480};
        double[] camera = {0, 80, 0, 0, 0};
        long dayTime = 6000;
        List<double[]> tornadoes = new ArrayList<>();
        int frames = 1;
        String out = "tornado.png";
        try {
            for (int i = 0; i < args.length; i += 2) {
                String value = args[i + 1];
                switch (args[i]) {
                    case "--size" -> size = ints(value.split("x"), 2);
                    case "--camera" -> camera = numbers(value, 5);
                    case "--time" -> dayTime = Long.parseLong(value);
                    case "--tornado" -> tornadoes.add(numbers(value, 4));
                    case "--frames" -> frames = ints(new String[] {value}, 1)[0];
                    case "--out" -> out = value;
                    default -> throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println(USAGE);
            System.exit(2);
        }

        Minecraft mc = start(size[0], size[1]);
        ClientLevel level = enterLevel(mc, new Vec3(camera[0], camera[1], camera[2]));
        level.dayTime = dayTime;
        for (double[] t : tornadoes) {
            TornadoEntity entity = new TornadoEntity();
            entity.setPos(t[0], t[1], t[2]);
            entity.setTier((int) t[3]);
            level.entities.add(entity);
        }
        Camera view = new Camera(mc.player.position());
        PoseStack poseStack = pose((float) camera[3], (float) camera[4]);
        for (int frame = 0; frame < frames; frame++) {
            render(mc, view, poseStack, RenderLevelStageEvent.Stage.values());
            level.gameTime++;
            level.dayTime++;
        }

        RenderTarget target = mc.getMainRenderTarget();
        int[] pixels = readPixels(target);
        BufferedImage image = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, target.width, target.height, pixels, 0, target.width);
        File file = new File(out);
        ImageIO.write(image, "png", file);
        tornado.LOGGER.info("Wrote {}", file.getAbsolutePath());
    }

    private static double[] numbers(String value, int count) {
        String[] parts = value.split(",");
        if (parts.length != count) throw new IllegalArgumentException(value);
        double[] result = new double[count];
        for (int i = 0; i < count; i++) result[i] = Double.parseDouble(parts[i]);
        return result;
    }

    private static int[] ints(String[] parts, int count) {
        if (parts.length != count) throw new IllegalArgumentException(String.join("x", parts));
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = Integer.parseInt(parts[i]);
            if (result[i] < 1) throw new IllegalArgumentException(parts[i]);
        }
        return result;
    }

    /**
     * Opens the window with its main render target and a perspective projection, constructs the
     * mod and registers its @EventBusSubscriber (Dist.CLIENT, Bus.GAME) on the game bus.
     */
    public static Minecraft start(int width, int height) {
        Minecraft mc = new Minecraft(width, height);
        mc.getMainRenderTarget().setClearColor(0.47f, 0.65f, 1.0f, 1.0f);
        RenderSystem.setProjectionMatrix(new Matrix4f().perspective((float) Math.toRadians(70), (float) width / height, 0.05f, 1024f));
        new tornado();
        NeoForge.EVENT_BUS.register(TornadoRenderEvents.class);
        return mc;
    }

    /** Puts a new level with the player at the given place into the game. */
    public static ClientLevel enterLevel(Minecraft mc, Vec3 at) {
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer();
        mc.player.setPos(at.x, at.y, at.z);
        return mc.level;
    }

    /** The view's rotation: yaw 0 looks toward +z, a positive pitch looks down. */
    public static PoseStack pose(float yaw, float pitch) {
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw + 180));
        return poseStack;
    }

    /** Clears the main render target to the sky colour and posts the given stages. */
    public static void render(Minecraft mc, Camera camera, PoseStack poseStack, RenderLevelStageEvent.Stage... stages) {
        // Stages are posted back to back with partial tick 0 and no world drawn between them,
        // where the game renders the level between stages and passes the frame's real partial
        // tick.
        mc.getMainRenderTarget().clear(Minecraft.ON_OSX);
        for (RenderLevelStageEvent.Stage stage : stages) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, new DeltaTracker(0), camera));
        }
    }

    /** The target's pixels as RGB, top row first. */
    public static int[] readPixels(RenderTarget target) {
        ByteBuffer buffer = BufferUtils.createByteBuffer(target.width * target.height * 4);
        target.bindWrite(false);
        GL11.glReadPixels(0, 0, target.width, target.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        target.unbindWrite();
        int[] pixels = new int[target.width * target.height];
        for (int i = 0; i < pixels.length; i++) {
            // GL returns the bottom row first, so output index i reads row height − 1 − i / width;
            // at 96×64, index 0 reads row 63.
            int row = target.height - 1 - i / target.width;
            int at = (row * target.width + i % target.width) * 4;
            pixels[i] = (buffer.get(at) & 0xFF) << 16 | (buffer.get(at + 1) & 0xFF) << 8 | buffer.get(at + 2) & 0xFF;
        }
        return pixels;
    }
}
