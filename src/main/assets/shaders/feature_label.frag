precision mediump float;

uniform sampler2D s_texture;
// first letter cell (P): left u, v of its top row, width, height (signed)
uniform float u_texParam[4];

varying float v_rowOffset;
varying float v_fade;

void main() {
    vec2 uv = vec2(u_texParam[0] + gl_PointCoord.x * u_texParam[2],
                   u_texParam[1] + v_rowOffset + gl_PointCoord.y * u_texParam[3]);
    vec4 color = texture2D(s_texture, uv);
    gl_FragColor = vec4(color.rgb, color.a * v_fade);
}
