attribute vec4 a_Position;
attribute vec4 a_TextureCoordinates;
uniform mat4 u_TexTransformMat;
varying vec2 v_TextureCoordinates;

void main() {
    v_TextureCoordinates = (u_TexTransformMat * a_TextureCoordinates).xy;
    gl_Position = a_Position;
}
