/*
 * Binds a 2D texture to a sampler uniform, using the uniform's location both as the texture unit
 * and as the value given to the sampler. The location is looked up by name on the first apply and
 * cached for later calls.
 */
package ai.magnifier.binding;

import ai.magnifier.gl.GlHelper;

import android.opengl.GLES20;

public final class IndexedTextureUniform extends ShaderVariable {
    private boolean initialized;
    private final String key;
    private int value;

    public IndexedTextureUniform(int program, String key, int value) {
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
        // The uniform location doubles as the texture unit index.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + getLocation());
        GlHelper.companion.checkGlError();
        // The stored value is a texture name bound as GL_TEXTURE_2D on the unit just activated.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.value);
        GlHelper.companion.checkGlError();
        // The sampler is pointed at the same unit. Example: location 2 activates GL_TEXTURE2 and
        // sets the sampler to 2.
        GLES20.glUniform1i(getLocation(), getLocation());
    }
}
