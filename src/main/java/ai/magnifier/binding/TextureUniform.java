/*
 * Binds an external OES texture to a sampler uniform, always on texture unit 0. The first apply
 * looks up the location by name and caches it; each apply binds the stored texture name.
 */
package ai.magnifier.binding;

import ai.magnifier.gl.GlHelper;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public final class TextureUniform extends ShaderVariable {
    private boolean initialized;
    private final String key;
    private int value;

    public TextureUniform(int program, String key, int value) {
        super(program);
        this.key = key;
        this.value = value;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    @Override // ai.magnifier.binding.ShaderVariable
    public void apply() {
        GLES20.glUseProgram(getProgram());
        if (!this.initialized) {
            setLocation(GLES20.glGetUniformLocation(getProgram(), this.key));
            GlHelper.companion.checkGlError();
            this.initialized = true;
        }
        GlHelper.companion.checkGlError();
        // The unit is fixed at 0, so two of these uniforms in one program would replace each
        // other's binding.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlHelper.companion.checkGlError();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.value);
        GlHelper.companion.checkGlError();
        // The sampler is set to 0 to match the unit activated above.
        GLES20.glUniform1i(getLocation(), 0);
        GlHelper.companion.checkGlError();
    }
}
