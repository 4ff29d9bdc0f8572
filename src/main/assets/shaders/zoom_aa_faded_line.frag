precision mediump float;

uniform vec3 u_color;
// y: width of the smoothed edge (fraction of the half width)
uniform vec2 u_visibility_threshold;

varying float v_alpha;
varying float v_fade;

void main() {
    float d = abs(v_alpha);
    float coverage = 1.0 - smoothstep(1.0 - u_visibility_threshold.y, 1.0, d);
    gl_FragColor = vec4(u_color, coverage * v_fade);
}
