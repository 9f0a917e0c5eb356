package ai.magnifier.gl;

import kotlin.jvm.internal.Intrinsics;
import android.opengl.GLES20;

public final class GlHelper {
    public static final Companion companion = new Companion(null);
    public static final Companion instance = companion;
    public static final Companion INSTANCE = companion;

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final void checkGlError() {
        }

        public final void checkError() {
            checkGlError();
        }

        /**
         * Returns the new shader handle. The GL error flag is read after each of create, source
         * and compile.
         */
        public final int compileShader(int type, String shaderCode) {
            Intrinsics.checkParameterIsNotNull(shaderCode, "shaderCode");
            int glCreateShader = GLES20.glCreateShader(type);
            // the error flag is always read, but only asserted on when assertions are enabled
            boolean noError = GLES20.glGetError() == 0;
            if (kotlin._Assertions.ENABLED && !noError) {
                throw new AssertionError("Assertion failed");
            }
            GLES20.glShaderSource(glCreateShader, shaderCode);
            noError = GLES20.glGetError() == 0;
            if (kotlin._Assertions.ENABLED && !noError) {
                throw new AssertionError("Assertion failed");
            }
            GLES20.glCompileShader(glCreateShader);
            noError = GLES20.glGetError() == 0;
            if (kotlin._Assertions.ENABLED && !noError) {
                throw new AssertionError("Assertion failed");
            }
            return glCreateShader;
        }

        /**
         * Returns a 2D texture with linear filtering and clamped edges, left unbound. Texture unit
         * 0 stays active afterward.
         */
        public final int createTexture() {
            int[] ids = new int[1];
            GLES20.glGenTextures(ids.length, ids, 0);
            companion.checkGlError();
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(3553, ids[0]);
            // Min and mag filters are linear, and S and T wrap is clamp-to-edge. GLES 2.0 needs
            // clamp-to-edge for non-power-of-two sizes without mipmaps.
            GLES20.glTexParameteri(3553, 10241, 9729);
            GLES20.glTexParameteri(3553, 10240, 9729);
            GLES20.glTexParameteri(3553, 10242, 33071);
            GLES20.glTexParameteri(3553, 10243, 33071);
            GLES20.glBindTexture(3553, 0);
            return ids[0];
        }

        /**
         * Only generates a name. Nothing is bound or configured, so callers set the target and
         * parameters themselves.
         */
        public final int createTextureId() {
            int[] ids = new int[1];
            GLES20.glGenTextures(ids.length, ids, 0);
            companion.checkGlError();
            return ids[0];
        }
    }
}
