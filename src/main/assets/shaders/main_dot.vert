// The dot at the newest sample of each lead (MainDotProgram): a_position = (x, y, size in px).
uniform mat4 u_mvpMatrix;

attribute vec3 a_position;

void main() {
    gl_PointSize = a_position.z;
    gl_Position = u_mvpMatrix * vec4(a_position.xy, 0.0, 1.0);
}
