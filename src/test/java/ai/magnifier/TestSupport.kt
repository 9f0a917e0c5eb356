package ai.magnifier

import ai.magnifier.db.AlbumPictureEntity
import ai.magnifier.shader.ShaderProgram
import ai.magnifier.ui.CameraPreview
import ai.magnifier.ui.CameraView
import android.hardware.Camera
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Looper
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowGLES20
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Runs what is posted to the main thread, Room's and Dispatchers.Main's posts included. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds or five seconds pass. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(10)
    }
    idle()
    assertTrue("condition not met in time", condition())
}

@Suppress("UNCHECKED_CAST")
fun <T> field(owner: Any, name: String, type: Class<*> = owner.javaClass): T =
    type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

/**
 * Cameras as the shadow camera reports them: a back camera at index 0 (orientation 90) and,
 * when asked, a front one at index 1 (orientation 270), each with the given modes; or cameras
 * of the given facings, in that index order.
 */
fun cameras(front: Boolean = false, focusModes: Array<String> = arrayOf("auto", "continuous-picture"),
            flashModes: Array<String> = arrayOf("off", "torch"), facings: List<Int> = if (front) listOf(0, 1) else listOf(0)) {
    ShadowCamera.clearCameraInfo()
    for ((id, cameraFacing) in facings.withIndex()) {
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply {
            facing = cameraFacing
            orientation = if (cameraFacing == 0) 90 else 270
        })
        val camera = Camera.open(id)
        val parameters = camera.parameters
        shadowOf(parameters).setSupportedFocusModes(*focusModes)
        shadowOf(parameters).setSupportedFlashModes(*flashModes)
        parameters.flashMode = "off"
        camera.release()
    }
}

/** The GL thread's surface callbacks, which nothing calls here by itself. */
val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

fun surfaceReady(view: CameraView, width: Int = 1080, height: Int = 1920) {
    val renderer: GLSurfaceView.Renderer = field(view, "renderer")
    renderer.onSurfaceCreated(gl, object : EGLConfig() {})
    renderer.onSurfaceChanged(gl, width, height)
    idle()
}

fun preview(view: CameraView): CameraPreview = field(view, "camera")

/** The float values that a program will bind to the attribute of that name. */
fun attribute(program: ShaderProgram, key: String): FloatArray =
    field(field<Map<String, Any>>(program, "parameters", ShaderProgram::class.java)[key]!!, "values")

/**
 * Lifecycle keeps the first Application's view-model factory for the whole sandbox: forget it, so
 * that this test's App and its database serve the view models, as on a phone.
 */
fun freshViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/** Adds a picture to the album, as the review screen does, off the main thread. */
fun insertPicture(path: String) {
    val app = RuntimeEnvironment.getApplication() as App
    thread { app.getDatabase().albumDao().insert(AlbumPictureEntity(path)) }.join()
}

/** The pictures of the album, newest first, as the album screen reads them. */
fun album(): Array<AlbumPictureEntity> {
    var pictures: Array<AlbumPictureEntity>? = null
    val live = (RuntimeEnvironment.getApplication() as App).getRepository().getAllAlbums()
    val observer = Observer<Array<AlbumPictureEntity>> { pictures = it }
    live.observeForever(observer)
    idleUntil { pictures != null }
    live.removeObserver(observer)
    return pictures!!
}

/** Waits until the GL thread has run every event queued before this call. */
fun glDrain(view: CameraView) {
    val latch = CountDownLatch(1)
    view.queueEvent { latch.countDown() }
    assertTrue("GL thread did not run the queued events", latch.await(5, TimeUnit.SECONDS))
}

/** Robolectric's GLES20 with attributes and uniforms at other locations, keeping the enabled arrays. */
@Implements(GLES20::class)
class AttributeArraysGLES20 : ShadowGLES20() {
    companion object {
        const val ATTRIBUTE = 1
        val enabled: MutableSet<Int> = Collections.synchronizedSet(HashSet())

        @JvmStatic @Implementation
        fun glGetAttribLocation(program: Int, name: String) = ATTRIBUTE

        @JvmStatic @Implementation
        fun glGetUniformLocation(program: Int, name: String) = 7

        @JvmStatic @Implementation
        fun glEnableVertexAttribArray(index: Int) {
            enabled += index
        }
    }
}
