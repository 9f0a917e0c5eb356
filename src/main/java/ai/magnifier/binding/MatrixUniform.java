/*
 * Uploads a single 4x4 float matrix to a named uniform of a GL program. The location is looked up
 * on the first apply and cached.
 */
package ai.magnifier.binding;

import ai.magnifier.gl.GlHelper;

import android.opengl.GLES20;

public final class MatrixUniform extends ShaderVariable {
    private boolean initialized;
    private final String key;
    private float[] values;

    public MatrixUniform(int program, String key, float[] value) {
        super(program);
        this.key = key;
        this.values = value;
    }

    public final void setValues(float[] value) {
        this.values = value;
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
        GlHelper.companion.checkGlError();
        // One matrix is read from the array starting at offset 0, so it needs at least 16 floats
        // in column-major order; transpose must be false under OpenGL ES 2.0.
        GLES20.glUniformMatrix4fv(getLocation(), 1, false, this.values, 0);
        GlHelper.companion.checkGlError();
    }
}
