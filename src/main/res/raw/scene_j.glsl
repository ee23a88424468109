// Scene J (Triangle): one purple triangle whose size follows the mean of all spectrum bars.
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
    float s = 0.15 + 0.8 * level;
    bool inside = vPos.y > -s && abs(vPos.x) < (s - vPos.y) * 0.5;
    gl_FragColor = inside ? vec4(0.55, 0.35, 0.90, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
