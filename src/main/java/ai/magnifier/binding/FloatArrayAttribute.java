/*
 * Feeds a float array to a named vertex attribute of a GL program as two-component float vertices.
 * The first apply looks up the attribute location and allocates a direct buffer, and later calls
 * reuse both. As a result, the buffer's capacity is fixed by the array length at that first call.
 */
package ai.magnifier.binding;

import ai.magnifier.gl.GlHelper;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class FloatArrayAttribute extends ShaderVariable {
    private FloatBuffer buffer;
    private final String key;
    private boolean initialized;
    private float[] values;

    public FloatArrayAttribute(int program, String key, float[] value) {
        super(program);
        this.key = key;
        this.values = value;
    }

    public final void setValues(float[] value) {
        this.values = value;
    }

    @Override // ai.magnifier.binding.ShaderVariable
    public void apply() {
        GlHelper.companion.checkGlError();
        GLES20.glUseProgram(getProgram());
        GlHelper.companion.checkGlError();
        if (!this.initialized) {
            setLocation(GLES20.glGetAttribLocation(getProgram(), this.key));
            GlHelper.companion.checkGlError();
            // The buffer holds 4 bytes per float in native order, as GL reads client memory
            // directly; arrays passed to setValues later must not be longer than this first one,
            // or put overflows.
            this.buffer = ByteBuffer.allocateDirect(this.values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.initialized = true;
        }
        this.buffer.put(this.values);
        // Rewinding after put makes GL read from the first float; this also sets up the next apply
        // to overwrite from the start.
        this.buffer.position(0);
        GlHelper.companion.checkGlError();
        GLES20.glEnableVertexAttribArray(getLocation());
        GlHelper.companion.checkGlError();
        // Each vertex takes 2 floats with stride 0 (tightly packed), so a 12-float array describes
        // 6 vertices.
        GLES20.glVertexAttribPointer(getLocation(), 2, GLES20.GL_FLOAT, false, 0, this.buffer);
        GlHelper.companion.checkGlError();
    }
}
