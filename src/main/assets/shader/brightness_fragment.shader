precision mediump float;
uniform sampler2D u_TextureUnit;
// 256 x 1 curve: entry i, in the alpha byte, is the output for input i
uniform sampler2D u_Curve;
varying vec2 v_TextureCoordinates;

float curve(float value) {
    return texture2D(u_Curve, vec2((value * 255.0 + 0.5) / 256.0, 0.5)).a;
}

void main() {
    vec4 colour = texture2D(u_TextureUnit, v_TextureCoordinates);
    gl_FragColor = vec4(curve(colour.r), curve(colour.g), curve(colour.b), colour.a);
}
