// Scene E (Ring): one blue ring whose size follows the mean of the lowest 8 spectrum bars.
precision mediump float;
uniform float uSpectrum[32];
uniform float uWaveform[32];
varying vec2 vPos;

void main() {
    float level = 0.0;
    for (int i = 0; i < 8; i++) {
        level += uSpectrum[i];
    }
    level /= 8.0;
    float r = 0.2 + 0.7 * level;
    bool inside = abs(length(vPos) - r) < 0.08;
    gl_FragColor = inside ? vec4(0.25, 0.45, 0.95, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
