#version 150

// Fullscreen quad: the position is already in clip space; the UV goes on to the fragment shader.
in vec3 Position;
in vec2 UV0;

out vec2 texCoord;

void main() {
    texCoord = UV0;
    gl_Position = vec4(Position, 1.0);
}
