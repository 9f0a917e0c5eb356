/*
 * Wraps OpenGL ES 2.0 setup calls behind one static companion instance. compileShader creates,
 * sources and compiles a shader and returns its handle, while createTexture and createTextureId
 * generate texture names. Every call goes straight to GLES20, so all of them must run on a thread
 * with a current GL context. createTexture configures its texture and then unbinds it, so callers
 * bind the returned name themselves before uploading or drawing.
 */
package ai.magnifier.gl;

import kotlin.jvm.internal.Intrinsics;
import android.opengl.GLES20;

public final class GlHelper {
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final void checkGlError() {
        }

        /**
         * Steps run in the order create, source, compile. Reading glGetError after each step also
         * clears the error flag, so any error seen belongs to the step just taken.
         */
        public final int compileShader(int type, String shaderCode) {
            Intrinsics.checkParameterIsNotNull(shaderCode, "shaderCode");
            int shader = GLES20.glCreateShader(type);
            // the error flag is always read, but only asserted on when assertions are enabled
            boolean noError = GLES20.glGetError() == GLES20.GL_NO_ERROR;
            if (kotlin._Assertions.ENABLED && !noError) {
                throw new AssertionError("Assertion failed");
            }
            GLES20.glShaderSource(shader, shaderCode);
            noError = GLES20.glGetError() == GLES20.GL_NO_ERROR;
            if (kotlin._Assertions.ENABLED && !noError) {
                throw new AssertionError("Assertion failed");
            }
            GLES20.glCompileShader(shader);
            noError = GLES20.glGetError() == GLES20.GL_NO_ERROR;
            if (kotlin._Assertions.ENABLED && !noError) {
                throw new AssertionError("Assertion failed");
            }
            return shader;
        }

        /**
         * Generates one texture name and binds it on unit 0. It sets linear min and mag filtering
         * and clamps to the edge on both axes, then binds 0 so no texture stays bound. No storage
         * is allocated here; that happens later, for example through glTexImage2D in
         * RenderTarget.bind.
         */
        public final int createTexture() {
            int[] ids = new int[1];
            GLES20.glGenTextures(ids.length, ids, 0);
            companion.checkGlError();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            return ids[0];
        }

        /**
         * Only reserves a texture name; the texture gets no parameters or storage and keeps GL
         * defaults until it is bound and set up.
         */
        public final int createTextureId() {
            int[] ids = new int[1];
            GLES20.glGenTextures(ids.length, ids, 0);
            companion.checkGlError();
            return ids[0];
        }
    }
}
