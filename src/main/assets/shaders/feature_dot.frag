precision mediump float;

uniform sampler2D s_texture;
// first glyph cell: left u, v of its top row, width, height (signed)
uniform float u_texParam[4];
// x: radius (0..1) where the edge starts to fade, y: width of the fade (SmoothingFilter)
uniform vec2 u_visibility_threshold;

varying float v_cellOffset;
varying float v_fade;

void main() {
    vec2 uv = vec2(u_texParam[0] + v_cellOffset + gl_PointCoord.x * u_texParam[2],
                   u_texParam[1] + gl_PointCoord.y * u_texParam[3]);
    vec4 color = texture2D(s_texture, uv);
    float r = length(gl_PointCoord * 2.0 - 1.0);
    float edge = 1.0 - smoothstep(u_visibility_threshold.x, u_visibility_threshold.x + u_visibility_threshold.y, r);
    gl_FragColor = vec4(color.rgb, color.a * edge * v_fade);
}
