precision mediump float;

uniform vec3 u_color;
// x: intensity of the line at this zoom, y: width of the smoothed edge (fraction of the
// half width).
uniform vec2 u_visibility_threshold;

varying float v_alpha;

void main() {
    float d = abs(v_alpha);
    float coverage = 1.0 - smoothstep(1.0 - u_visibility_threshold.y, 1.0, d);
    float intensity = clamp(u_visibility_threshold.x + u_visibility_threshold.y, 0.0, 1.0);
    gl_FragColor = vec4(u_color, coverage * intensity);
}
