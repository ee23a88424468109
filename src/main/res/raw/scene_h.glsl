// Scene H (Column): one magenta column whose size follows the mean of the highest 16 spectrum bars.
precision mediump float;
uniform float uSpectrum[32];
uniform float uWaveform[32];
varying vec2 vPos;

void main() {
    float level = 0.0;
    for (int i = 16; i < 32; i++) {
        level += uSpectrum[i];
    }
    level /= 16.0;
    bool inside = abs(vPos.x) < 0.05 + 0.9 * level;
    gl_FragColor = inside ? vec4(0.85, 0.30, 0.85, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
