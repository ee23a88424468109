// Scene M (Frame): one pink frame whose size follows the waveform's peak amplitude.
precision mediump float;
uniform float uSpectrum[32];
uniform float uWaveform[32];
varying vec2 vPos;

void main() {
    float level = 0.0;
    for (int i = 0; i < 32; i++) {
        level = max(level, abs(uWaveform[i] - 0.5) * 2.0);
    }
    float h = 0.2 + 0.7 * level;
    bool inside = abs(max(abs(vPos.x), abs(vPos.y)) - h) < 0.06;
    gl_FragColor = inside ? vec4(0.95, 0.45, 0.65, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
