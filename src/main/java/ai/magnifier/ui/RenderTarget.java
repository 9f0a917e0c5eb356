package ai.magnifier.ui;

import ai.magnifier.gl.GlHelper;

import android.opengl.GLES20;

/**
 * Framebuffer with a single RGBA texture as its color attachment, created on the first bind.
 */
public final class RenderTarget {
    private int framebuffer;
    private int height;
    private int texture;
    private int width;

    public final int getHeight() {
        return this.height;
    }

    public final int getTexture() {
        return this.texture;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void bind(int width, int height) {
        // 0 is never a generated framebuffer name, so it marks the framebuffer as not yet created.
        if (this.framebuffer == 0) {
            this.texture = GlHelper.companion.createTexture();
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(3553, this.texture);
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(ids.length, ids, 0);
            GlHelper.companion.checkGlError();
            this.framebuffer = ids[0];
            GLES20.glBindFramebuffer(36160, this.framebuffer);
            GlHelper.companion.checkGlError();
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.texture, 0);
            GlHelper.companion.checkGlError();
        }
        // Storage is reallocated only when the size changes. width and height start at 0, so a
        // first bind at 0x0 allocates no storage.
        if (!(width == this.width && height == this.height)) {
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(3553, this.texture);
            GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
            this.width = width;
            this.height = height;
        }
        GlHelper.companion.checkGlError();
        // Leaves the framebuffer bound for the caller's drawing.
        GLES20.glBindFramebuffer(36160, this.framebuffer);
        GlHelper.companion.checkGlError();
    }
}
