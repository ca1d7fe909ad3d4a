#version 150

// Raymarches this pixel's view ray through the cloud layer between uCloudAltitude and
// uCloudAltitude + uCloudThickness.

uniform vec3 uCameraPos;
uniform mat4 uInvViewProjMat;
uniform float uTime;
uniform vec3 uSunDirection;
uniform float uSunIntensity;
uniform vec2 uScreenSize;
uniform float uCloudCoverage;
uniform float uCloudAltitude;
uniform float uCloudThickness;
uniform vec3 uWindDirection;
uniform float uWindSpeed;
uniform int uStormActive;
uniform vec3 uStormCenter;
uniform float uStormRadius;

in vec2 texCoord;

out vec4 fragColor;

const int STEPS = 32;

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(127.1, 311.7, 74.7))) * 43758.5453);
}

// Value noise: random values at the corners of a unit lattice, smoothly blended.
float noise(vec3 p) {
    vec3 i = floor(p);
    vec3 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(mix(hash(i), hash(i + vec3(1, 0, 0)), f.x),
                   mix(hash(i + vec3(0, 1, 0)), hash(i + vec3(1, 1, 0)), f.x), f.y),
               mix(mix(hash(i + vec3(0, 0, 1)), hash(i + vec3(1, 0, 1)), f.x),
                   mix(hash(i + vec3(0, 1, 1)), hash(i + vec3(1, 1, 1)), f.x), f.y), f.z);
}

// 1 near the storm's centre, falling to 0 at uStormRadius (measured horizontally).
float storm(vec3 p) {
    if (uStormActive == 0) return 0.0;
    return 1.0 - smoothstep(0.7 * uStormRadius, uStormRadius, length(p.xz - uStormCenter.xz));
}

float density(vec3 p) {
    vec3 q = (p + uWindDirection * uWindSpeed * uTime) / 40.0;
    float n = noise(q) * 0.65 + noise(q * 2.7) * 0.35;
    float h = (p.y - uCloudAltitude) / uCloudThickness;
    n *= smoothstep(0.0, 0.2, h) * smoothstep(1.0, 0.6, h);
    // Coverage 0 keeps nothing, 1 keeps every sample.
    return max(n - (1.0 - uCloudCoverage), 0.0) * 4.0 * (1.0 + 2.0 * storm(p));
}

void main() {
    vec2 ndc = texCoord * 2.0 - 1.0;
    vec4 near = uInvViewProjMat * vec4(ndc, -1.0, 1.0);
    vec4 far = uInvViewProjMat * vec4(ndc, 1.0, 1.0);
    vec3 dir = normalize(far.xyz / far.w - near.xyz / near.w);

    float t0 = (uCloudAltitude - uCameraPos.y) / dir.y;
    float t1 = (uCloudAltitude + uCloudThickness - uCameraPos.y) / dir.y;
    float tStart = max(min(t0, t1), 0.0);
    float tEnd = min(max(t0, t1), tStart + 3000.0);
    if (tEnd <= tStart) {
        fragColor = vec4(0.0);
        return;
    }
    float stepLength = (tEnd - tStart) / float(STEPS);
    // A per-pixel offset of the first sample hides the banding of a fixed step count.
    float t = tStart + stepLength * hash(vec3(floor(texCoord * uScreenSize), 1.0));

    float daylight = uSunIntensity * clamp(uSunDirection.y * 1.5 + 0.1, 0.05, 1.0);
    vec3 sunColor = mix(vec3(1.0, 0.55, 0.3), vec3(1.0, 0.97, 0.92), clamp(uSunDirection.y * 2.0, 0.0, 1.0));
    vec3 ambient = vec3(0.55, 0.6, 0.7);
    float transmittance = 1.0;
    vec3 color = vec3(0.0);
    for (int i = 0; i < STEPS && transmittance > 0.02; i++) {
        vec3 p = uCameraPos + dir * t;
        float d = density(p);
        if (d > 0.0) {
            // Less light reaches a sample with more cloud between it and the sun.
            float light = exp(-density(p + uSunDirection * 15.0) * 1.5);
            vec3 lit = (ambient * 0.6 + sunColor * light) * daylight * (1.0 - 0.75 * storm(p));
            // Far clouds fade out, where the long steps near the horizon would only give noise.
            float opacity = (1.0 - exp(-d * stepLength * 0.05)) * (1.0 - smoothstep(1200.0, 3000.0, t));
            color += transmittance * opacity * lit;
            transmittance *= 1.0 - opacity;
        }
        t += stepLength;
    }
    float alpha = 1.0 - transmittance;
    fragColor = vec4(alpha > 0.0 ? color / alpha : vec3(0.0), alpha);
}
