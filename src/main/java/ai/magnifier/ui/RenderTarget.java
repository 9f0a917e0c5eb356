/*
 * Offscreen render target: an RGBA texture attached as color attachment 0 of a framebuffer. Both
 * are created on the first bind, and the texture is resized when the requested size changes. bind
 * leaves the framebuffer bound, so later draws land in the texture, which getTexture exposes for
 * sampling.
 */
package ai.magnifier.ui;

import ai.magnifier.gl.GlHelper;

import android.opengl.GLES20;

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
        // A framebuffer id of 0 marks the first call. The texture and framebuffer are created once
        // and reused afterwards.
        if (this.framebuffer == 0) {
            this.texture = GlHelper.companion.createTexture();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture);
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(ids.length, ids, 0);
            GlHelper.companion.checkGlError();
            this.framebuffer = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
            GlHelper.companion.checkGlError();
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.texture, 0);
            GlHelper.companion.checkGlError();
        }
        // Storage is reallocated only on a size change, with null data, so earlier contents are
        // discarded. width and height start at 0: a first bind(1280, 720) allocates and a repeat
        // call does not, while a first bind(0, 0) would leave the texture without storage.
        if (!(width == this.width && height == this.height)) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            this.width = width;
            this.height = height;
        }
        GlHelper.companion.checkGlError();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
        GlHelper.companion.checkGlError();
    }
}
