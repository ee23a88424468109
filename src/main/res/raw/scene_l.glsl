// Scene L (Bar): one lime bar whose size follows the mean of all spectrum bars.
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
    bool inside = abs(vPos.x) < 0.3 && vPos.y < -1.0 + 2.0 * level;
    gl_FragColor = inside ? vec4(0.60, 0.90, 0.20, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
