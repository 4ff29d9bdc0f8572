// Feature letters (FeatureLabelProgram): point sprites beside the annotated samples.
// a_common = (x, v offset of the letter's cell, top offset, bottom offset), a_y = sample value.
// The letter sits at the bottom offset from the sample (above a peak, below a trough); the
// offsets are in series units at zoom 1.
uniform mat4 u_mvpMatrix;
// see zoom_aa_faded_line.vert; [4] is the fade length of the marks
uniform float u_fader[6];
// [0] half the sprite size in px, [1] zoom divided by the sprite's own growth
uniform float u_texParam2[2];

attribute vec4 a_common;
attribute float a_y;

varying float v_rowOffset;
varying float v_fade;

void main() {
    v_rowOffset = a_common.y;
    float d = a_common.x - u_fader[0];
    float visible = d <= u_fader[5] ? 1.0 : clamp((d - u_fader[1]) / max(u_fader[4], 0.0001), 0.0, 1.0);
    v_fade = mix(1.0, visible, u_fader[3]);
    gl_PointSize = 2.0 * u_texParam2[0];
    // The offset grows with the sprite, not with the zoom.
    float y = a_y + a_common.w / u_texParam2[1];
    gl_Position = u_mvpMatrix * vec4(a_common.x, y, 0.0, 1.0);
}
