/*
 * Turns a gamma value into a 256-texel RGBA lookup texture and binds it to the shader's u_Curve
 * sampler. linkProgram creates the texture, so uploadCurve must run after it. Each upload replaces
 * the texture contents and points the sampler at the same texture id.
 */
package ai.magnifier.shader;

import ai.magnifier.gl.GlHelper;
import ai.magnifier.ui.MagnifierUtils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class CurveShaderProgram extends ShaderProgram {
    private int textureId;

    @Override // ai.magnifier.shader.ShaderProgram
    public void linkProgram() {
        super.linkProgram();
        // Until this runs, textureId stays 0, and uploadCurve would bind texture 0.
        this.textureId = GlHelper.companion.createTexture();
    }

    public final void uploadCurve(float value) {
        int[] curve = MagnifierUtils.instance.buildGammaTable(value);
        // 10240 bytes holds 2560 ints, so the gamma table must not exceed 2560 entries.
        IntBuffer curveBuffer = ByteBuffer.allocateDirect(10240).order(ByteOrder.nativeOrder()).asIntBuffer();
        curveBuffer.put(curve).position(0);
        // 256 by 10 ARGB_8888 pixels is 2560 pixels of 4 bytes, which equals the buffer's 10240
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(256, 10, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(curveBuffer);
        // copyPixelsFromBuffer moves the buffer position, so it is rewound before GL reads it.
        curveBuffer.position(0);
        Log.e("", "");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        // Only the first 256 ints (1024 bytes) are uploaded, one int per RGBA texel in native byte
        // order, as a 256 by 1 texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, curveBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        setTexture("u_Curve", this.textureId);
    }

    public CurveShaderProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
