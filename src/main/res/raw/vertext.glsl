// Shared vertex shader of the visualizer scenes: a full-screen quad, handing each fragment its
// position in -1..1.
attribute vec2 aPosition;
varying vec2 vPos;

void main() {
    vPos = aPosition;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
