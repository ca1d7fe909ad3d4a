#version 150

// Raymarches this pixel's view ray through one tornado's funnel: narrow at the ground, widening
// with height, wider for a higher tier, swirling with game time.

uniform vec3 uCameraPos;
uniform mat4 uInvViewProjMat;
uniform float uTime;
uniform vec3 uTornadoPos;
uniform float uTier;

in vec2 texCoord;

out vec4 fragColor;

const int STEPS = 48;
const float HEIGHT = 160.0;

float radiusAt(float height) {
    return 3.0 + uTier + height * (0.25 + 0.08 * uTier);
}

void main() {
    vec2 ndc = texCoord * 2.0 - 1.0;
    vec4 near = uInvViewProjMat * vec4(ndc, -1.0, 1.0);
    vec4 far = uInvViewProjMat * vec4(ndc, 1.0, 1.0);
    vec3 dir = normalize(far.xyz / far.w - near.xyz / near.w);
    vec3 origin = uCameraPos - uTornadoPos;

    // Where the ray runs inside the cylinder that holds the whole funnel.
    float maxRadius = radiusAt(HEIGHT);
    float a = max(dot(dir.xz, dir.xz), 1e-6);
    float b = dot(origin.xz, dir.xz);
    float c = dot(origin.xz, origin.xz) - maxRadius * maxRadius;
    float disc = b * b - a * c;
    fragColor = vec4(0.0);
    if (disc <= 0.0) return;
    float tStart = max((-b - sqrt(disc)) / a, 0.0);
    float tEnd = (-b + sqrt(disc)) / a;
    if (tEnd <= tStart) return;
    float stepLength = (tEnd - tStart) / float(STEPS);

    float transmittance = 1.0;
    vec3 color = vec3(0.0);
    for (int i = 0; i < STEPS; i++) {
        vec3 p = origin + dir * (tStart + (float(i) + 0.5) * stepLength);
        float r = length(p.xz);
        float radius = radiusAt(p.y);
        if (p.y < 0.0 || p.y > HEIGHT || r > radius) continue;
        float angle = atan(p.z, p.x) - uTime * 0.3 + p.y * 0.05;
        float swirl = 0.55 + 0.45 * sin(angle * 5.0 + p.y * 0.15);
        float d = (1.0 - r / radius) * swirl * 0.35;
        float opacity = 1.0 - exp(-d * stepLength);
        vec3 shade = mix(vec3(0.22, 0.2, 0.18), vec3(0.5, 0.5, 0.52), p.y / HEIGHT) * (0.7 + 0.3 * swirl);
        color += transmittance * opacity * shade;
        transmittance *= 1.0 - opacity;
    }
    float alpha = 1.0 - transmittance;
    fragColor = vec4(alpha > 0.0 ? color / alpha : vec3(0.0), alpha);
}
