precision mediump float;

uniform vec3 u_color;
// x: radius (0..1) where the edge starts to fade, y: width of the fade (SmoothingFilter)
uniform vec2 u_visibility_threshold;

void main() {
    float r = length(gl_PointCoord * 2.0 - 1.0);
    float a = 1.0 - smoothstep(u_visibility_threshold.x, u_visibility_threshold.x + u_visibility_threshold.y, r);
    if (a <= 0.0) {
        discard;
    }
    gl_FragColor = vec4(u_color, a);
}
