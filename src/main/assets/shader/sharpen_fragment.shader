precision mediump float;
uniform sampler2D u_TextureUnit;
// distance to the neighbouring samples, in texture coordinates
uniform float u_Adjust;
varying vec2 v_TextureCoordinates;

void main() {
    vec4 centre = texture2D(u_TextureUnit, v_TextureCoordinates);
    vec4 blur = (texture2D(u_TextureUnit, v_TextureCoordinates + vec2(u_Adjust, 0.0))
        + texture2D(u_TextureUnit, v_TextureCoordinates - vec2(u_Adjust, 0.0))
        + texture2D(u_TextureUnit, v_TextureCoordinates + vec2(0.0, u_Adjust))
        + texture2D(u_TextureUnit, v_TextureCoordinates - vec2(0.0, u_Adjust))) * 0.25;
    gl_FragColor = vec4(clamp(centre.rgb + (centre.rgb - blur.rgb), 0.0, 1.0), centre.a);
}
