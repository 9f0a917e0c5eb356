/*
 * Sets one float uniform on a GL program from a stored value. The first apply looks the location
 * up by name and caches it. Every later apply reuses that location and re-sends the current value.
 */
package ai.magnifier.binding;

import ai.magnifier.gl.GlHelper;

import android.opengl.GLES20;

public final class FloatUniform extends ShaderVariable {
    private boolean initialized;
    private final String key;
    private float value;

    public FloatUniform(int program, String key, float value) {
        super(program);
        this.key = key;
        this.value = value;
    }

    public final void setValue(float value) {
        this.value = value;
    }

    @Override // ai.magnifier.binding.ShaderVariable
    public void apply() {
        // The program must be current before glUniform1f, because uniform calls act on the program
        // in use.
        GLES20.glUseProgram(getProgram());
        if (!this.initialized) {
            setLocation(GLES20.glGetUniformLocation(getProgram(), this.key));
            GlHelper.companion.checkGlError();
            this.initialized = true;
        }
        GlHelper.companion.checkGlError();
        GlHelper.companion.checkGlError();
        // The value set by setValue takes effect only on the next apply.
        GLES20.glUniform1f(getLocation(), this.value);
        GlHelper.companion.checkGlError();
    }
}
