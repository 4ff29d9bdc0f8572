// Grid lines (ZoomAaLineProgram, GridMesh): quads in series units, a_alpha is the side across the
// line (-1 / +1).
uniform mat4 u_mvpMatrix;

attribute vec3 a_position;
attribute float a_alpha;

varying float v_alpha;

void main() {
    v_alpha = a_alpha;
    gl_Position = u_mvpMatrix * vec4(a_position, 1.0);
}
