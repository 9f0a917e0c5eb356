/*
 * Shows the live camera preview zoomed and filtered, drawing each frame through a chain of
 * offscreen passes on the GL thread. The camera's external texture is cropped into cameraBuffer,
 * scaled into filterBuffer, sharpened into sharpenBuffer, optionally brightness-curved into
 * brightnessBuffer, then drawn to the screen. Setup follows a fixed order: onSurfaceCreated links
 * programs and makes the SurfaceTexture, onSurfaceChanged builds the CameraPreview on it and posts
 * camera.start, and each arriving frame sets a flag and requests one render. The public setters
 * queue their GL work with queueEvent so uniforms change only on the GL thread, and no setter
 * requests a render itself, so new values appear with the next camera frame.
 */
package ai.magnifier.ui

import ai.magnifier.Globals
import ai.magnifier.app.R
import ai.magnifier.gl.GlHelper
import ai.magnifier.shader.CurveShaderProgram
import ai.magnifier.shader.ScaleShaderProgram
import ai.magnifier.shader.ShaderProgram
import ai.magnifier.touch.BitmapCallback
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.ViewCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.nio.Buffer
import java.nio.ByteBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Frame arrival from the SurfaceTexture is turned into render requests; the preview callback hook
 * exists only to satisfy the interface.
 */
class CameraView(private val mContext: Context, attrs: AttributeSet) : GLSurfaceView(mContext, attrs), SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {

    //the shaders
    private val cameraVertexShader = MagnifierUtils.instance.readAsset(context, "shader/camera_vertex.shader")
    /**
     * Shader sources are read when the view is constructed, before any GL context exists; the
     * programs built from them are linked later in onSurfaceCreated.
     */
    private val cameraFragmentShader = MagnifierUtils.instance.readAsset(context, "shader/camera_fragment.shader")
    private val commonVertexShader = MagnifierUtils.instance.readAsset(context, "shader/common_vertex.shader")
    private val commonFragmentShader = MagnifierUtils.instance.readAsset(context, "shader/common_fragment.shader")
    private val sharpenFragmentShader = MagnifierUtils.instance.readAsset(context, "shader/sharpen_fragment.shader")
    private val brightnessFragmentShader = MagnifierUtils.instance.readAsset(context, "shader/brightness_fragment.shader")

    private val scratchValues = FloatArray(256)

    //the camera's input frames are external oes textures, so we'll need a custom shader for drawing them
    private val cameraProgram = ShaderProgram(cameraVertexShader, cameraFragmentShader)
    //common shader between all other shaders
    private val commonProgram = ShaderProgram(commonVertexShader, commonFragmentShader)
    //the overlay positions are scaleable, so we need a special shader for drawing overlays
    private val overlayProgram = ScaleShaderProgram(commonVertexShader, commonFragmentShader)
    //shader for sharpening
    private val sharpenProgram = ShaderProgram(commonVertexShader, sharpenFragmentShader)
    /**
     * Runs only when brightness is not 50; its curve value comes from setBrightness, and
     * onSurfaceCreated starts it at the neutral value 1.
     */
    private val brightnessProgram = CurveShaderProgram(commonVertexShader, brightnessFragmentShader)
    //shader to output
    private val outputProgram = ScaleShaderProgram(commonVertexShader, commonFragmentShader)

    //framebuffer to hold the camera's output
    private val cameraBuffer: RenderTarget = RenderTarget()

    // framebuffer to hold the zoomed output
    private val filterBuffer: RenderTarget = RenderTarget()
    // framebuffer to hold sharpen filter's output
    private val sharpenBuffer: RenderTarget = RenderTarget()
    // framebuffer to hold brightness filter's output
    private val brightnessBuffer: RenderTarget = RenderTarget()

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so
     * camera start and stop posted through it run there instead of on the GL thread.
     */
    private val handler = Handler()
    /** opengl */
    private val renderer: Renderer
    /** camera */
    private lateinit var camera: CameraPreview
    
    /**
     * Read once from the display metrics at construction and not refreshed afterwards.
     */
    var mScreenWidth = resources.displayMetrics.widthPixels
    var mScreenHeight = resources.displayMetrics.heightPixels

    /**
     * Called from onSurfaceCreated on the GL thread, after every program is linked and the
     * SurfaceTexture exists.
     */
    var surfaceListener: SurfaceListener? = null
    var gBitmap: Bitmap? = null
    /**
     * 50 is the neutral level: onDrawFrame skips the brightness pass at exactly 50. The field is
     * written inside queueEvent, so it changes on the GL thread.
     */
    private var brightness: Int = 50
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Set when a frame arrives and cleared by onDrawFrame after updateTexImage, so a draw with no
     * new frame redraws the last texture.
     */
    private var frameAvailable = false

    /**
     * GLSurfaceView needs the client version and config chooser set before setRenderer; the config
     * asks for 8-bit RGBA, a 16-bit depth buffer and no stencil.
     */
    init {
        setEGLContextClientVersion(2) // Pick an OpenGL version
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        renderer = Renderer()
        setRenderer(renderer)
        // render only when requested
        setRenderMode(RENDERMODE_WHEN_DIRTY)
    }

    /**
     * Degree changes are ignored; the helper only runs between window attach and detach.
     */
    private val orientationHelper = object: OrientationHelper(context) {
        override fun onDegreesChanged(degrees: Int) {}
    }

    /**
     * The camera exists only after onSurfaceChanged sets a nonzero preview size, so a zero product
     * (for example 0 x 1920) means there is nothing to stop yet.
     */
    override fun onPause() {
        handler.post {
            if (renderer.getPreviewWidth() * renderer.getPreviewHeight() != 0) {
                camera.stop()
            }
        }
    }

    /**
     * Uses the same zero-size guard as onPause, so resuming before the first surface size is known
     * starts nothing; onSurfaceChanged starts the camera in that case.
     */
    override fun onResume() {
        handler.post {
            if (renderer.getPreviewWidth() * renderer.getPreviewHeight() != 0) {
                camera.start()
            }
        }
    }

    /**
     * Needs the camera created by onSurfaceChanged first. Going from the back camera, it first
     * checks for a front camera, where -1000 from findCameraWithFacing means none was found, and
     * shows a toast instead of toggling. Going from the front camera, it always toggles.
     */
    fun switchCamera() {
        if (camera.getCurrentFacing() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (camera.findCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_FRONT) == -1000) {
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(context, R.string.tips_front_camera_not_exists, Toast.LENGTH_LONG).show()
                }
                return
            }
        }
        camera.toggleFacing()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Tracking is tied to the display this view is attached to.
        orientationHelper.start(ViewCompat.getDisplay(this@CameraView))
    }

    override fun onDetachedFromWindow() {
        // Stopped before super so tracking ends while the view is still attached.
        orientationHelper.stop()
        super.onDetachedFromWindow()
    }

    /**
     * RENDERMODE_WHEN_DIRTY draws only on request. Each camera frame sets the flag and asks for
     * exactly one draw.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        // With RENDERMODE_WHEN_DIRTY this is the only place frames trigger drawing; the flag is
        // what tells onDrawFrame to latch a new image.
        this.frameAvailable = true
        requestRender()
    }

    /**
     * Public functions
     */
    fun setZoom(zoom: Float) {
        // Runs on the GL thread because overlayProgram is used there; the zoom is also passed to
        // MagnifierUtils.setZoomValue together with the context.
        queueEvent {
            overlayProgram.setScale(zoom)
            MagnifierUtils.instance.setZoomValue(context, zoom)
        }
    }

    fun setClarity(clarity: Float) {
        queueEvent {
            MagnifierUtils.instance.logMessage(TAG, "clarity adjust value = $clarity")
            // Replaces the 0.00052 sharpen strength set in onSurfaceCreated.
            sharpenProgram.setFloat("u_Adjust", clarity)
        }
    }

    /**
     * Maps 0..100 to a curve value that is 1 at 50 from both sides. Below 50: 25 gives 50/25 =
     * 2.0, and 0 gives float division by zero, which is Infinity. From 50 up: 1 - (1 - 50/b) *
     * 1.8, so 100 gives 1 - 0.5 * 1.8 = 0.1.
     */
    fun setBrightness(brightness: Int) {
        queueEvent {
            this.brightness = brightness
            val curveValue: Float
            if (brightness < 50) {
                curveValue = 50.0f/brightness
            } else {
                curveValue = 1 - (1 - 50.0f/brightness) * 2 * 0.9f
            }
            brightnessProgram.uploadCurve(curveValue)
        }
    }

    /**
     * Draws filterBuffer, the zoomed image before sharpening and brightness, into a new
     * RenderTarget the size of the view, reads it back and hands the Bitmap to the listener on the
     * GL thread. The buffer holds 4 bytes per pixel for RGBA, matching ARGB_8888, so a 1080 x 1920
     * view reads 8,294,400 bytes.
     */
    fun takePicture(takePictureListener: BitmapCallback) {
        queueEvent {
            val cacheBuffer = RenderTarget()
            val width = renderer.getPreviewWidth()
            val height = renderer.getPreviewHeight()
            cacheBuffer.bind(width, height)
            
            commonProgram.setTexture("u_TextureUnit", filterBuffer.getTexture())
            commonProgram.applyParameters()
            commonProgram.draw(width, height)
            GlHelper.companion.checkGlError()
            
            val buffer: Buffer = ByteBuffer.wrap(ByteArray(width * height * 4))
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
            
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(buffer)
            
            takePictureListener.onBitmap(bitmap)
        }
    }

    /**
     * The feature check and its toast run before any camera access. Otherwise, on the main thread:
     * the front camera only shows a toast, mode 0 switches to mode 2, and any other mode switches
     * back to 0, with the button icon following.
     */
    fun toggleFlash(flashBtn: ImageView) {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(context, R.string.tips_has_no_flash, Toast.LENGTH_SHORT).show()
            }
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            if (camera.getCurrentFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Toast.makeText(context, R.string.front_camera_do_not_support_flash, Toast.LENGTH_SHORT).show()
            } else if (camera.getFlashMode() == 0) {
                camera.setFlashMode(2)
                flashBtn.setImageResource(R.mipmap.ic_flash_on)
            } else {
                camera.setFlashMode(0)
                flashBtn.setImageResource(R.mipmap.ic_flash_normal)
            }
        }
    }

    /**
     * Our renderer implementation
     */
    @Suppress("DEPRECATION")
    internal inner class Renderer: GLSurfaceView.Renderer {

        /** size of the view */
        private var previewWidth = 0
        /**
         * View size from the first onSurfaceChanged; it stays zero until then, and the zero value
         * serves as the not-prepared signal.
         */
        fun getPreviewWidth() = previewWidth
        private var previewHeight = 0
        /**
         * Same zero-until-prepared rule as previewWidth.
         */
        fun getPreviewHeight() = previewHeight
        /** size of the cropped camera image */
        private var drawWidth = 0
        /**
         * Cropped camera size in pixels; every offscreen buffer is bound at drawWidth x
         * drawHeight.
         */
        private var drawHeight = 0

        /** texture handles */
        private var textureId:Int = 0

        /** keeps the uv->st matrix for display rotate control */
        private val texTransformMatrix = FloatArray(16)

        /**
         * called when the surface is created
         */
        override fun onSurfaceCreated(unused: GL10, config: EGLConfig) {
            // The texture is created first because both cameraProgram's OES sampler and the
            // SurfaceTexture made at the end are tied to this id.
            textureId = GlHelper.companion.createTexture()
            cameraProgram.linkProgram()
            GlHelper.companion.checkGlError()
            cameraProgram.setFloats("a_Position", Globals.VertexAttributes.fullPositions())
            GlHelper.companion.checkGlError()
            cameraProgram.setFloats("a_TextureCoordinates", Globals.VertexAttributes.fullTexCoords())
            GlHelper.companion.checkGlError()
            cameraProgram.setMat("u_TexTransformMat", texTransformMatrix)
            GlHelper.companion.checkGlError()
            cameraProgram.setOesTexture("u_TextureUnit", textureId)
            // The camera pass draws 4 vertices; the overlay and common programs draw 6.
            cameraProgram.setVertexCount(4)
            GlHelper.companion.checkGlError()
            // Blue is the clear color, visible wherever a pass leaves pixels undrawn.
            GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f)
            GlHelper.companion.checkGlError()

            overlayProgram.linkProgram()
            // Only this program and commonProgram set the default mode explicitly.
            overlayProgram.setMode(ShaderProgram.getDefaultMode())
            GlHelper.companion.checkGlError()
            overlayProgram.setFloats("a_Position", Globals.VertexAttributes.overlayPositions())
            GlHelper.companion.checkGlError()
            overlayProgram.setFloats("a_TextureCoordinates", Globals.VertexAttributes.overlayTexCoords())
            GlHelper.companion.checkGlError()
            overlayProgram.setVertexCount(6)

            commonProgram.linkProgram()
            commonProgram.setMode(ShaderProgram.getDefaultMode())
            GlHelper.companion.checkGlError()
            commonProgram.setFloats("a_Position", Globals.VertexAttributes.commonPositions())
            GlHelper.companion.checkGlError()
            commonProgram.setFloats("a_TextureCoordinates", Globals.VertexAttributes.overlayTexCoords())
            GlHelper.companion.checkGlError()
            commonProgram.setVertexCount(6)

            // sharpen program setup
            sharpenProgram.linkProgram()
            GlHelper.companion.checkGlError()
            //input texture coordinates
            sharpenProgram.setFloats("a_Position", Globals.VertexAttributes.fullPositions())
            GlHelper.companion.checkGlError()
            sharpenProgram.setFloats("a_TextureCoordinates", Globals.VertexAttributes.fullTexCoords())
            GlHelper.companion.checkGlError()
            // Starting sharpen strength, later overwritten by setClarity.
            sharpenProgram.setFloat("u_Adjust", 0.00052f)
            GlHelper.companion.checkGlError()

            // brightness program setup
            brightnessProgram.linkProgram()
            GlHelper.companion.checkGlError()
            // Starts at 1, the same value setBrightness gives for 50, matching the field's initial
            // brightness.
            brightnessProgram.uploadCurve(1f)
            GlHelper.companion.checkGlError()


            brightnessProgram.setFloats("a_Position", Globals.VertexAttributes.fullPositions())
            GlHelper.companion.checkGlError()
            brightnessProgram.setFloats("a_TextureCoordinates", Globals.VertexAttributes.fullTexCoords())


            outputProgram.linkProgram()
            GlHelper.companion.checkGlError()
            outputProgram.setFloats("a_Position", Globals.VertexAttributes.fullPositions())
            GlHelper.companion.checkGlError()
            outputProgram.setFloats("a_TextureCoordinates", Globals.VertexAttributes.fullTexCoords())

            // Made last so frames cannot arrive before every program is ready; the listener is
            // this view's onFrameAvailable.
            surfaceTexture = SurfaceTexture(textureId)
            surfaceTexture!!.setOnFrameAvailableListener(this@CameraView)
            GlHelper.companion.checkGlError()

            // The SurfaceTexture exists at this point, which onSurfaceChanged relies on to build
            // the camera.
            surfaceListener?.onSurfaceReady()
        }

        /**
         * called with the width and height of the view when the surface size changes
         */
        override fun onSurfaceChanged(unused: GL10, viewWidth: Int, viewHeight: Int) {
            // Runs only the first time, so later size changes keep the original camera, crop and
            // preview size.
            if (previewWidth == 0 || previewHeight == 0) // if unprepared
            {
                // The camera's width is matched against the view's height, so the image is treated
                // as turned a quarter turn from the view.
                camera = CameraPreview(surfaceTexture!!, 1.0f * viewWidth / viewHeight)
                camera.setAutoFocus(true)
                val cameraHeight = camera.getCameraParameters().previewSize.height
                val cameraWidth = camera.getCameraParameters().previewSize.width
                previewWidth = viewWidth
                previewHeight = viewHeight
                val displayRatio = 1f * previewWidth / previewHeight
                // crop the camera image to the aspect ratio of the view
                if (1f * cameraHeight / cameraWidth < displayRatio) {
                    drawWidth = cameraHeight
                    drawHeight = (drawWidth / displayRatio).toInt()

                    val cropOffset = 1f * (cameraWidth - drawHeight) / cameraWidth / 2
                    val textureCoordinates = floatArrayOf(
                            0f, cropOffset,
                        0f, 1 - cropOffset,
                            1f, 1 - cropOffset,
                            1f, cropOffset)
                    cameraProgram.setFloats("a_TextureCoordinates", textureCoordinates)
                } else {
                    // Same camera with a 1080 x 2160 view (ratio 0.5): drawHeight = 1920,
                    // drawWidth = 960, and cropOffset = (1080 - 960) / 1080 / 2 ≈ 0.056 is trimmed
                    // from each side of s. A ratio equal to 0.5625 lands here with no crop.
                    drawHeight = cameraWidth
                    drawWidth = (drawHeight * displayRatio).toInt()

                    val cropOffset = 1f * (cameraHeight - drawWidth) / cameraHeight / 2
                    val textureCoordinates = floatArrayOf(
                            cropOffset, 0f,
                            cropOffset, 1f,
                            1 - cropOffset, 1f,
                            1 - cropOffset, 0f)
                    cameraProgram.setFloats("a_TextureCoordinates", textureCoordinates)
                }

                // Posted to the view's handler so the start call does not run on the GL thread.
                handler.post { camera.start() }
            }
        }

        /**
         * called by opengl when it's time to draw another frame
         */
        override fun onDrawFrame(unused: GL10) {
            // upload the current surface's texture to opengl
            if (frameAvailable) {
                // Latches the newest camera image into textureId and refreshes the matrix that
                // cameraProgram reads as u_TexTransformMat.
                surfaceTexture!!.updateTexImage()
                surfaceTexture!!.getTransformMatrix(texTransformMatrix)
                this@CameraView.frameAvailable = false
            }
            GlHelper.companion.checkGlError()
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            GlHelper.companion.checkGlError()

            // Pass 1 renders the cropped external camera texture into an ordinary 2D texture that
            // later passes can sample.
            cameraBuffer.bind(drawWidth, drawHeight)
            GlHelper.companion.checkGlError()
            cameraProgram.applyParameters()
            GlHelper.companion.checkGlError()

            // Draw the texture from the Camera
            cameraProgram.draw(cameraBuffer.width, cameraBuffer.height)
            GlHelper.companion.checkGlError()

            // Apply filters

            // scale the cropped camera output
            overlayProgram.setTexture("u_TextureUnit", cameraBuffer.getTexture())
            GlHelper.companion.checkGlError()

            // Pass 2: the zoom is applied here through overlayProgram's scale, at the same size as
            // the cropped image.
            filterBuffer.bind(drawWidth, drawHeight)
            GlHelper.companion.checkGlError()
            overlayProgram.applyParameters()
            GlHelper.companion.checkGlError()
            overlayProgram.draw(drawWidth, drawHeight)
            GlHelper.companion.checkGlError()

            // Apply Sharpen filter
            sharpenProgram.setTexture("u_TextureUnit", filterBuffer.getTexture())
            GlHelper.companion.checkGlError()
            // Pass 3 reads the zoomed image; takePicture reads filterBuffer, so captures skip this
            // pass and the next.
            sharpenBuffer.bind(drawWidth, drawHeight)
            GlHelper.companion.checkGlError()
            sharpenProgram.applyParameters()
            GlHelper.companion.checkGlError()
            sharpenProgram.draw(drawWidth, drawHeight)
            GlHelper.companion.checkGlError()

            // Apply brightness filter
            val postProcessedTexture: Int
            // At neutral brightness this pass is skipped and sharpenBuffer is used directly;
            // brightnessBuffer keeps old content that is not read.
            if (brightness != 50) {
                brightnessProgram.setTexture("u_TextureUnit", sharpenBuffer.getTexture())
                GlHelper.companion.checkGlError()
                brightnessBuffer.bind(drawWidth, drawHeight)
                GlHelper.companion.checkGlError()
                brightnessProgram.applyParameters()
                GlHelper.companion.checkGlError()
                brightnessProgram.draw(drawWidth, drawHeight)
                GlHelper.companion.checkGlError()
                postProcessedTexture = brightnessBuffer.getTexture()
            } else {
                postProcessedTexture = sharpenBuffer.getTexture()
            }

            // Draw the filtered buffer to the screen
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            // The final pass binds the default framebuffer and stretches the drawWidth x
            // drawHeight texture over the view size, which the crop made the same aspect ratio.
            outputProgram.setTexture("u_TextureUnit", postProcessedTexture)
            outputProgram.applyParameters()
            outputProgram.draw(previewWidth, previewHeight)
            GlHelper.companion.checkGlError()
        }
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Unused
    }

    /**
     * Notified once per surface creation, on the GL thread.
     */
    interface SurfaceListener {
        fun onSurfaceReady()
    }

    companion object {
        private val seedIndex = 0
        /**
         * Log tag used by setClarity.
         */
        val TAG = CameraView::class.java.simpleName
        private val nextIndex = seedIndex + 1
    }
}
