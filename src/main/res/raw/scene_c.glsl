// Scene C (Disc): one red disc whose size follows the mean of all spectrum bars.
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
    float r = 0.15 + 0.8 * level;
    bool inside = length(vPos) < r;
    gl_FragColor = inside ? vec4(0.90, 0.20, 0.20, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
