precision mediump float;

uniform vec3 u_color;
// y: width of the smoothed edge (fraction of the half width)
uniform vec2 u_visibility_threshold;
// 1 when the draw starts at an odd triangle of the strip, which swaps the facing GL reports
uniform int invertFrontFacingFlag;

varying float v_alpha;
varying float v_fade;

void main() {
    bool front = gl_FrontFacing;
    if (invertFrontFacingFlag != 0) {
        front = !front;
    }
    // A back-facing triangle is a fold of the strip on the inner side of a sharp turn: it keeps
    // full coverage, so the turn stays solid instead of showing the edge fade across it.
    float d = front ? abs(v_alpha) : 0.0;
    float coverage = 1.0 - smoothstep(1.0 - u_visibility_threshold.y, 1.0, d);
    gl_FragColor = vec4(u_color, coverage * v_fade);
}
