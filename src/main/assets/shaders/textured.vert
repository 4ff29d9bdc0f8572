// Lead name labels (TexturedProgram): a_position = (x, y, u, v).
uniform mat4 u_mvpMatrix;

attribute vec4 a_position;

varying vec2 v_texCoord;

void main() {
    v_texCoord = a_position.zw;
    gl_Position = u_mvpMatrix * vec4(a_position.xy, 0.0, 1.0);
}
