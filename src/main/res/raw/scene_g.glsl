// Scene G (Band): one cyan band whose size follows the waveform's peak amplitude.
precision mediump float;
uniform float uSpectrum[32];
uniform float uWaveform[32];
varying vec2 vPos;

void main() {
    float level = 0.0;
    for (int i = 0; i < 32; i++) {
        level = max(level, abs(uWaveform[i] - 0.5) * 2.0);
    }
    bool inside = abs(vPos.y) < 0.05 + 0.9 * level;
    gl_FragColor = inside ? vec4(0.20, 0.85, 0.90, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
