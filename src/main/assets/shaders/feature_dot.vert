// Feature dots (FeatureDotProgram): point sprites at the annotated samples.
// a_common = (x, u offset of the annotation's glyph cell), a_y = the lead's sample value.
uniform mat4 u_mvpMatrix;
// see zoom_aa_faded_line.vert; [4] is the fade length of the marks
uniform float u_fader[6];
// sprite size in px
uniform float u_texParam2;

attribute vec2 a_common;
attribute float a_y;

varying float v_cellOffset;
varying float v_fade;

void main() {
    v_cellOffset = a_common.y;
    float d = a_common.x - u_fader[0];
    float visible = d <= u_fader[5] ? 1.0 : clamp((d - u_fader[1]) / max(u_fader[4], 0.0001), 0.0, 1.0);
    v_fade = mix(1.0, visible, u_fader[3]);
    gl_PointSize = u_texParam2;
    gl_Position = u_mvpMatrix * vec4(a_common.x, a_y, 0.0, 1.0);
}
