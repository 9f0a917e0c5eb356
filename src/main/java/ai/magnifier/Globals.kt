package ai.magnifier

import android.content.Context

/**
 * Values shared across the app: the application context and the vertex data of the GL programs.
 * Texture coordinate (s, t) = (0, 0) sits at position (-1, -1) and (1, 1) at (1, 1).
 */
object Globals {
    /** Set by App.onCreate. */
    lateinit var context: Context

    /** Two triangles over the whole texture; ScaleShaderProgram.setScale moves them inwards. */
    val textureCoordinates = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)

    object VertexAttributes {
        /** 4 vertices drawn as a fan, corners in the order of CameraView's crop coordinates. */
        fun fullPositions() = floatArrayOf(-1f, -1f, -1f, 1f, 1f, 1f, 1f, -1f)

        fun fullTexCoords() = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)

        /** 6 vertices, two triangles matching textureCoordinates. */
        fun overlayPositions() = floatArrayOf(-1f, -1f, -1f, 1f, 1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

        fun overlayTexCoords() = textureCoordinates.copyOf()

        /**
         * overlayPositions upside down: glReadPixels returns the bottom row first, so the picture
         * read back from this copy fills a Bitmap top row first.
         */
        fun commonPositions() = floatArrayOf(-1f, 1f, -1f, -1f, 1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f)
    }
}
