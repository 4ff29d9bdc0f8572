// Trace (ZoomAaFadedLineProgram): a_position in series units, a_alpha the side across the thick
// line (-1 / 0 / +1; 0 everywhere for a plain line strip).
uniform mat4 u_mvpMatrix;
// [0] cursor x, [1] gap after the cursor, [2] fade length, [3] 1 while sweeping,
// [4] fade length of the feature marks, [5] width of one sample (see ViewBounds)
uniform float u_fader[6];

attribute vec2 a_position;
attribute float a_alpha;

varying float v_alpha;
varying float v_fade;

void main() {
    v_alpha = a_alpha;
    // Points past the cursor belong to the previous sweep: hidden in the gap, then fading in.
    float d = a_position.x - u_fader[0];
    float visible = d <= u_fader[5] ? 1.0 : clamp((d - u_fader[1]) / max(u_fader[2], 0.0001), 0.0, 1.0);
    v_fade = mix(1.0, visible, u_fader[3]);
    gl_Position = u_mvpMatrix * vec4(a_position, 0.0, 1.0);
}
