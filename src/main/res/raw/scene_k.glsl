// Scene K (Ellipse): one white ellipse whose size follows the mean of the lowest 8 spectrum bars.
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
    float r = 0.1 + 0.6 * level;
    bool inside = length(vec2(vPos.x / 1.5, vPos.y / 0.6)) < r;
    gl_FragColor = inside ? vec4(0.92, 0.92, 0.92, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
