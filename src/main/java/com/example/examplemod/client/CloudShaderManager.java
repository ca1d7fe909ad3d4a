/*
 * Compiles and links a GLSL vertex and fragment program for volumetric clouds through one lazily
 * created shared instance, then writes its uniforms on request. initialize reads both sources from
 * the classpath, compiles each stage, binds attribute slots 0 and 1, links, and looks up every
 * uniform location. Any failure logs, deletes what was created and sets loadFailed, so later
 * initialize calls return at once. The setters write to whichever program is current, so they
 * belong between bind and unbind, and a setter whose uniform was not found does nothing. cleanup
 * releases the GL objects and clears the ready state.
 */
package com.example.examplemod.client;

import com.example.examplemod.tornado;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

/**
 * Manages volumetric cloud shader compilation and uniform binding.
 */
public class CloudShaderManager {
    
    private static CloudShaderManager instance;
    
    // Shader program
    private int shaderProgram = -1;
    /**
     * -1 marks a handle not yet created; cleanup deletes only values above 0, since 0 is never a
     * valid object name and glCreateShader returns 0 on failure.
     */
    private int vertexShader = -1;
    private int fragmentShader = -1;
    
    // Uniform locations
    private int uCameraPosLoc = -1;
    /**
     * Each location stays -1 until cacheUniformLocations runs, and glGetUniformLocation also
     * returns -1 for a name that has no active uniform in the linked program; the setters test >=
     * 0, so such uniforms are skipped.
     */
    private int uInvViewProjMatLoc = -1;
    private int uTimeLoc = -1;
    private int uSunDirectionLoc = -1;
    private int uSunIntensityLoc = -1;
    private int uScreenSizeLoc = -1;
    private int uCloudCoverageLoc = -1;
    private int uCloudAltitudeLoc = -1;
    private int uCloudThicknessLoc = -1;
    private int uWindDirectionLoc = -1;
    private int uWindSpeedLoc = -1;
    private int uStormActiveLoc = -1;
    private int uStormCenterLoc = -1;
    private int uStormRadiusLoc = -1;
    
    // Matrix buffer
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    
    /**
     * initialized turns true only after a successful link; loadFailed is never cleared by the code
     * shown, so after one failure initialize does not try again.
     */
    private boolean initialized = false;
    private boolean loadFailed = false;
    
    /**
     * There is no locking, so lazy creation is only race-free when called from a single thread.
     */
    public static CloudShaderManager getInstance() {
        if (instance == null) {
            instance = new CloudShaderManager();
        }
        return instance;
    }
    
    private CloudShaderManager() {
        // Private constructor for singleton
    }
    
    /**
     * Initializes the volumetric cloud shader.
     */
    public void initialize() {
        if (initialized || loadFailed) return;
        
        try {
            tornado.LOGGER.info("Initializing volumetric cloud shader...");
            
            // Load shader sources directly
            String vertexSource = loadShaderSource("tornado:shaders/core/clouds_volumetric.vsh");
            String fragmentSource = loadShaderSource("tornado:shaders/core/clouds_volumetric.fsh");
            
            // loadShaderSource returns null for a missing or unreadable file; no GL object exists
            // yet, so the flag is set without calling cleanup.
            if (vertexSource == null || fragmentSource == null) {
                tornado.LOGGER.error("Failed to load cloud shader source files");
                loadFailed = true;
                return;
            }
            
            // Compile vertex shader
            vertexShader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(vertexShader, vertexSource);
            GL20.glCompileShader(vertexShader);
            
            if (GL20.glGetShaderi(vertexShader, GL20.GL_COMPILE_STATUS) == 0) {
                String log = GL20.glGetShaderInfoLog(vertexShader);
                tornado.LOGGER.error("Cloud vertex shader compilation failed: {}", log);
                // cleanup deletes the shader created above but does not touch loadFailed, so the
                // flag is set separately after it.
                cleanup();
                loadFailed = true;
                return;
            }
            
            // Compile fragment shader
            fragmentShader = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
            GL20.glShaderSource(fragmentShader, fragmentSource);
            GL20.glCompileShader(fragmentShader);
            
            if (GL20.glGetShaderi(fragmentShader, GL20.GL_COMPILE_STATUS) == 0) {
                String log = GL20.glGetShaderInfoLog(fragmentShader);
                tornado.LOGGER.error("Cloud fragment shader compilation failed: {}", log);
                cleanup();
                loadFailed = true;
                return;
            }
            
            // Link program
            shaderProgram = GL20.glCreateProgram();
            GL20.glAttachShader(shaderProgram, vertexShader);
            GL20.glAttachShader(shaderProgram, fragmentShader);
            // Attribute bindings only take effect at link time, so they must come before
            // glLinkProgram; slots 0 and 1 match the 3-float position and 2-float UV pointers
            // CloudVolumetricRenderer sets up for its quad.
            GL20.glBindAttribLocation(shaderProgram, 0, "Position");
            GL20.glBindAttribLocation(shaderProgram, 1, "UV0");
            GL20.glLinkProgram(shaderProgram);
            
            if (GL20.glGetProgrami(shaderProgram, GL20.GL_LINK_STATUS) == 0) {
                String log = GL20.glGetProgramInfoLog(shaderProgram);
                tornado.LOGGER.error("Cloud shader program linking failed: {}", log);
                cleanup();
                loadFailed = true;
                return;
            }
            
            // Cache uniform locations
            cacheUniformLocations();
            
            initialized = true;
            tornado.LOGGER.info("Volumetric cloud shader initialized successfully!");
            
        } catch (Exception e) {
            // Also catches runtime exceptions, such as a path rejected by ResourceLocation.parse,
            // and releases any objects that were already created.
            tornado.LOGGER.error("Exception during cloud shader initialization", e);
            cleanup();
            loadFailed = true;
        }
    }
    
    /**
     * Locations exist only for a linked program, so this runs after the link check; each name must
     * match the shader source exactly, or its location stays -1.
     */
    private void cacheUniformLocations() {
        uCameraPosLoc = GL20.glGetUniformLocation(shaderProgram, "uCameraPos");
        uInvViewProjMatLoc = GL20.glGetUniformLocation(shaderProgram, "uInvViewProjMat");
        uTimeLoc = GL20.glGetUniformLocation(shaderProgram, "uTime");
        uSunDirectionLoc = GL20.glGetUniformLocation(shaderProgram, "uSunDirection");
        uSunIntensityLoc = GL20.glGetUniformLocation(shaderProgram, "uSunIntensity");
        uScreenSizeLoc = GL20.glGetUniformLocation(shaderProgram, "uScreenSize");
        uCloudCoverageLoc = GL20.glGetUniformLocation(shaderProgram, "uCloudCoverage");
        uCloudAltitudeLoc = GL20.glGetUniformLocation(shaderProgram, "uCloudAltitude");
        uCloudThicknessLoc = GL20.glGetUniformLocation(shaderProgram, "uCloudThickness");
        uWindDirectionLoc = GL20.glGetUniformLocation(shaderProgram, "uWindDirection");
        uWindSpeedLoc = GL20.glGetUniformLocation(shaderProgram, "uWindSpeed");
        uStormActiveLoc = GL20.glGetUniformLocation(shaderProgram, "uStormActive");
        uStormCenterLoc = GL20.glGetUniformLocation(shaderProgram, "uStormCenter");
        uStormRadiusLoc = GL20.glGetUniformLocation(shaderProgram, "uStormRadius");
    }
    
    /**
     * Loads shader source from mod resources.
     */
    private String loadShaderSource(String path) {
        try {
            ResourceLocation location = ResourceLocation.parse(path);
            // For "tornado:shaders/core/clouds_volumetric.vsh" this yields
            // "/assets/tornado/shaders/core/clouds_volumetric.vsh"; the leading slash makes
            // getResourceAsStream search from the classpath root instead of this class's package.
            String resourcePath = "/assets/" + location.getNamespace() + "/" + location.getPath();
            
            InputStream stream = CloudShaderManager.class.getResourceAsStream(resourcePath);
            if (stream == null) {
                tornado.LOGGER.error("Could not find cloud shader resource: {}", resourcePath);
                return null;
            }
            
            // Closing the reader closes the stream too. Joining with \n keeps each GLSL
            // preprocessor line, such as #version, on its own line, though a final trailing
            // newline is dropped.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (IOException e) {
            tornado.LOGGER.error("Failed to load cloud shader: {}", path, e);
            return null;
        }
    }
    
    public void bind() {
        if (initialized && !loadFailed) {
            GL20.glUseProgram(shaderProgram);
        }
    }
    
    public void unbind() {
        GL20.glUseProgram(0);
    }
    
    public boolean isReady() {
        return initialized && !loadFailed;
    }
    
    // Uniform setters
    
    public void setCameraPosition(float x, float y, float z) {
        if (uCameraPosLoc >= 0) GL20.glUniform3f(uCameraPosLoc, x, y, z);
    }
    
    public void setInverseViewProjectionMatrix(Matrix4f matrix) {
        if (uInvViewProjMatLoc >= 0) {
            // clear resets the position to 0 and the limit to 16; JOML's get writes the 16
            // column-major values without moving the position, which matches transpose false in
            // the upload.
            matrixBuffer.clear();
            matrix.get(matrixBuffer);
            GL20.glUniformMatrix4fv(uInvViewProjMatLoc, false, matrixBuffer);
        }
    }
    
    public void setTime(float time) {
        if (uTimeLoc >= 0) GL20.glUniform1f(uTimeLoc, time);
    }
    
    public void setSunDirection(float x, float y, float z) {
        if (uSunDirectionLoc >= 0) GL20.glUniform3f(uSunDirectionLoc, x, y, z);
    }
    
    public void setSunIntensity(float intensity) {
        if (uSunIntensityLoc >= 0) GL20.glUniform1f(uSunIntensityLoc, intensity);
    }
    
    public void setScreenSize(float width, float height) {
        if (uScreenSizeLoc >= 0) GL20.glUniform2f(uScreenSizeLoc, width, height);
    }
    
    public void setCloudCoverage(float coverage) {
        if (uCloudCoverageLoc >= 0) GL20.glUniform1f(uCloudCoverageLoc, coverage);
    }
    
    public void setCloudAltitude(float altitude) {
        if (uCloudAltitudeLoc >= 0) GL20.glUniform1f(uCloudAltitudeLoc, altitude);
    }
    
    public void setCloudThickness(float thickness) {
        if (uCloudThicknessLoc >= 0) GL20.glUniform1f(uCloudThicknessLoc, thickness);
    }
    
    public void setWindDirection(float x, float y, float z) {
        if (uWindDirectionLoc >= 0) GL20.glUniform3f(uWindDirectionLoc, x, y, z);
    }
    
    public void setWindSpeed(float speed) {
        if (uWindSpeedLoc >= 0) GL20.glUniform1f(uWindSpeedLoc, speed);
    }
    
    public void setStormActive(boolean active) {
        // GLSL bool uniforms are set with the int call: true becomes 1 and false becomes 0.
        if (uStormActiveLoc >= 0) GL20.glUniform1i(uStormActiveLoc, active ? 1 : 0);
    }
    
    public void setStormCenter(float x, float y, float z) {
        if (uStormCenterLoc >= 0) GL20.glUniform3f(uStormCenterLoc, x, y, z);
    }
    
    public void setStormRadius(float radius) {
        if (uStormRadiusLoc >= 0) GL20.glUniform1f(uStormRadiusLoc, radius);
    }
    
    public void cleanup() {
        // The > 0 checks make repeated calls, or a call before anything was created, harmless;
        // each handle returns to -1 after deletion.
        if (shaderProgram > 0) {
            GL20.glDeleteProgram(shaderProgram);
            shaderProgram = -1;
        }
        if (vertexShader > 0) {
            GL20.glDeleteShader(vertexShader);
            vertexShader = -1;
        }
        if (fragmentShader > 0) {
            GL20.glDeleteShader(fragmentShader);
            fragmentShader = -1;
        }
        // loadFailed and the cached locations are left as they are, so a later initialize rebuilds
        // the program only if no earlier load failed, and then looks the locations up again.
        initialized = false;
    }
}
