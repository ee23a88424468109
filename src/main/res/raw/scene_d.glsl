// Scene D (Square): one green square whose size follows the mean of all spectrum bars.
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
    float h = 0.1 + 0.8 * level;
    bool inside = max(abs(vPos.x), abs(vPos.y)) < h;
    gl_FragColor = inside ? vec4(0.20, 0.80, 0.30, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
