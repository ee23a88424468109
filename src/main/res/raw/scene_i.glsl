// Scene I (Cross): one orange cross whose size follows the mean of all spectrum bars.
precision mediump float;
uniform float uSpectrum[32];
uniform float uWaveform[32];
varying vec2 vPos;

void main() {
    float level = 0.0;
    for (int i = 0; i < 32; i++) {
        level += uSpectrum[i];
    }
    level /= 32.0;
    float r = 0.2 + 0.75 * level;
    bool inside = (abs(vPos.x) < 0.12 || abs(vPos.y) < 0.12) && max(abs(vPos.x), abs(vPos.y)) < r;
    gl_FragColor = inside ? vec4(0.95, 0.55, 0.15, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
