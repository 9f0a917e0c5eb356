/*
 * Robolectric tests of PreviewActivity: permission requests and refusals, the camera opening once
 * its GL surface exists, zoom and brightness reaching the GL programs, the adjust panel, flash and
 * camera switching, the shutter, and the album, setting and terminate buttons. start grants the
 * given permissions and builds the activity through resume, and running adds the camera permission
 * and readies the GL surface. CameraView's state is read by private field name, so renaming those
 * fields breaks these tests.
 */
package ai.magnifier

import ai.magnifier.app.R
import ai.magnifier.shader.ShaderProgram
import ai.magnifier.ui.AlbumActivity
import ai.magnifier.ui.CameraView
import ai.magnifier.ui.MagnifierUtils
import ai.magnifier.ui.PictureReviewActivity
import ai.magnifier.ui.PreviewActivity
import ai.magnifier.ui.RenderTarget
import ai.magnifier.ui.SettingActivity
import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PreviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val denied = PackageManager.PERMISSION_DENIED
    private val granted = PackageManager.PERMISSION_GRANTED

    @Before
    fun setUp() = freshViewModelFactory()

    /**
     * Grants come before the activity is built, so its first check already sees them.
     */
    private fun start(vararg permissions: String): PreviewActivity {
        shadowOf(app).grantPermissions(*permissions)
        return Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
    }

    /** The preview screen with the camera granted and its GL surface up, as on a phone. */
    private fun running(vararg more: String): Pair<PreviewActivity, CameraView> {
        val activity = start(Manifest.permission.CAMERA, *more)
        val view = activity.findViewById<CameraView>(R.id.gl_surface_view)
        surfaceReady(view)
        return activity to view
    }

    /**
     * Compares icons by the resource id the drawable was created from, so checks can name R.mipmap
     * ids.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun dialogText(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun missingPermissionsAreAskedAndRefusalsAnswered() {
        val activity = start()
        // Every onRequestPermissionsResult call below passes this code, 2, back.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
            request.requestedPermissions.toList())

        // Only camera and storage are answered, both refused: storage brings a toast, camera a
        // dialog to ask again or exit.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(denied, denied))
        assertEquals(app.getString(R.string.do_not_grant_storage_permission_can_not_save_picture), ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.do_not_grant_camera_permission_can_not_use), dialogText(dialog, R.id.title))
        assertEquals(app.getString(R.string.request_again), dialogText(dialog, R.id.confirm_btn))
        assertEquals(app.getString(R.string.exit), dialogText(dialog, R.id.cancel_btn))
        // Asking again requests the camera alone and keeps the screen open; a second refusal
        // followed by exit finishes it.
        dialog.findViewById<View>(R.id.confirm_btn).performClick()
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(activity.isFinishing)

        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(denied))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel_btn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedCameraStartsThePreviewWithCroppedPicture() {
        cameras(front = false)
        val activity = start()
        val view = activity.findViewById<CameraView>(R.id.gl_surface_view)
        // Granted after start: the GL view is visible at once, and the camera is checked after the
        // surface is readied.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(granted))
        assertEquals(View.VISIBLE, view.visibility)
        surfaceReady(view)
        val camera = preview(view)
        assertTrue(camera.isCameraOpen)
        // The 480 side runs across the view: 640 * 1080 / 1920 = 360 of its 480 show, and (480 -
        // 360) / 2 / 480 = 0.125 is cut from each edge in s, with corners in fullPositions' fan
        // order.
        assertEquals(640, camera.cameraParameters.previewSize.width)
        assertEquals(480, camera.cameraParameters.previewSize.height)
        // 640x480 cropped to the 1080x1920 view: 360 of the 480 rows, 0.125 off each side
        assertArrayEquals(floatArrayOf(0.125f, 0f, 0.125f, 1f, 0.875f, 1f, 0.875f, 0f),
            attribute(field(view, "cameraProgram"), "a_TextureCoordinates"), 1e-6f)
    }

    @Test
    fun zoomBarScalesThePictureAndIsRestoredWhenRecorded() {
        cameras(front = false)
        var (activity, view) = running()
        // Progress p gives zoom 1 + p² / 1000, so 50 gives 3.5, the inverse of the square-root
        // rule for restoring.
        activity.findViewById<SeekBar>(R.id.zoom_adjust_bar).progress = 50
        glDrain(view)
        assertEquals(3.5f, MagnifierUtils.getZoomValue(activity), 0f)
        // Each edge moves in by (1 - 1 / 3.5) / 2 ≈ 0.357, so 0.357..0.643 shows 1 / 3.5 of the
        // frame; low and high take the places of 0 and 1 in textureCoordinates.
        val offset = (1 - 1 / 3.5f) / 2
        val low = offset
        val high = 1 - offset
        assertArrayEquals(floatArrayOf(low, low, low, high, high, high, low, low, high, high, high, low),
            attribute(field(view, "overlayProgram"), "a_TextureCoordinates"), 1e-6f)

        // not recorded: the bar starts at 0
        MagnifierUtils.setZoomValue(app, 3.4f)
        activity = running().first
        assertEquals(0, activity.findViewById<SeekBar>(R.id.zoom_adjust_bar).progress)
        // recorded: sqrt((3.4 - 1) * 1000) = 48.98, truncated
        MagnifierUtils.setZoomSwitchState(app, true)
        activity = running().first
        assertEquals(48, activity.findViewById<SeekBar>(R.id.zoom_adjust_bar).progress)
    }

    @Test
    @Config(shadows = [AttributeArraysGLES20::class])
    fun brightnessBarAddsTheCurvePassAwayFromFifty() {
        cameras(front = false)
        val (activity, view) = running()
        // Frames are drawn by calling the renderer directly, so each check follows exactly one
        // frame.
        val renderer: GLSurfaceView.Renderer = field(view, "renderer")
        val brightnessBuffer: RenderTarget = field(view, "brightnessBuffer")
        renderer.onDrawFrame(gl)
        // At the starting brightness no curve pass runs, so the brightness target is never sized.
        assertEquals(0, brightnessBuffer.width)
        // the passes enable the attribute arrays alone, never at a uniform's location
        assertEquals(setOf(AttributeArraysGLES20.ATTRIBUTE), AttributeArraysGLES20.enabled)

        // At 25 the curve program gets a u_Curve parameter and the next frame renders into the
        // brightness target, which is then 360 wide.
        activity.findViewById<SeekBar>(R.id.brightness_adjust_bar).progress = 25
        glDrain(view)
        assertEquals(25, field<Int>(view, "brightness"))
        val curveProgram: ShaderProgram = field(view, "brightnessProgram")
        assertNotNull(field<Map<String, Any>>(curveProgram, "parameters", ShaderProgram::class.java)["u_Curve"])
        renderer.onDrawFrame(gl)
        assertEquals(360, brightnessBuffer.width)

        // Progress 0 is stored as brightness 1, not 0.
        activity.findViewById<SeekBar>(R.id.brightness_adjust_bar).progress = 0
        glDrain(view)
        assertEquals(1, field<Int>(view, "brightness"))
    }

    @Test
    fun adjustButtonGrowsAndShrinksTheBarPanel() {
        val activity = start()
        val adjust = activity.findViewById<ImageView>(R.id.adjust_btn)
        val panel = activity.findViewById<View>(R.id.adjust_bar_container)
        val label = activity.findViewById<View>(R.id.zoomText)
        assertEquals(View.INVISIBLE, label.visibility)

        // Each tap toggles the panel between 100 dp and 50 dp by animation; the test gives it 500
        // ms of looper time before reading sizes, label and icon.
        adjust.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(MagnifierUtils.dpToPx(activity, 100f), panel.layoutParams.height)
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals(1f, label.alpha, 0f)
        assertEquals(R.mipmap.ic_adjust_clicked, icon(adjust))

        adjust.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(MagnifierUtils.dpToPx(activity, 50f), panel.layoutParams.height)
        assertEquals(View.INVISIBLE, label.visibility)
        assertEquals(R.mipmap.ic_adjust_normal, icon(adjust))
    }

    @Test
    fun flashTurnsTheTorchOnAndOffOnTheBackCameraOnly() {
        // Front and back cameras but no declared flash feature: a tap only shows the no-flash
        // toast.
        cameras(front = true)
        val (activity, view) = running()
        val flash = activity.findViewById<ImageView>(R.id.flash_btn)
        flash.performClick()
        idle()
        assertEquals(app.getString(R.string.tips_has_no_flash), ShadowToast.getTextOfLatestToast())
        assertEquals(0, preview(view).flashMode)

        // Once flash is declared, taps on the back camera alternate between mode 2 with torch and
        // off, changing the icon each time.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        flash.performClick()
        idle()
        assertEquals(2, preview(view).flashMode)
        assertEquals("torch", preview(view).cameraParameters.flashMode)
        assertEquals(R.mipmap.ic_flash_on, icon(flash))
        flash.performClick()
        idle()
        assertEquals("off", preview(view).cameraParameters.flashMode)
        assertEquals(R.mipmap.ic_flash_normal, icon(flash))

        // On the front camera a tap is refused with its own toast and the mode is 0.
        activity.findViewById<View>(R.id.switch_camera_btn).performClick()
        idle()
        flash.performClick()
        idle()
        assertEquals(app.getString(R.string.front_camera_do_not_support_flash), ShadowToast.getTextOfLatestToast())
        assertEquals(0, preview(view).flashMode)

        // the back camera at index 1 still has its torch
        cameras(facings = listOf(1, 0))
        // The torch goes by facing, not by index 0, so a back camera listed second still lights.
        val (other, back) = running()
        other.findViewById<View>(R.id.flash_btn).performClick()
        idle()
        assertEquals("torch", preview(back).cameraParameters.flashMode)
    }

    @Test
    fun switchGoesBetweenBackAndFrontAndResetsTheFlashIcon() {
        cameras(front = true)
        var (activity, view) = running()
        val flash = activity.findViewById<ImageView>(R.id.flash_btn)
        // Set to flash-on by hand so the test can see the switch reset it.
        flash.setImageResource(R.mipmap.ic_flash_on)
        val switch = activity.findViewById<View>(R.id.switch_camera_btn)
        switch.performClick()
        assertEquals(1, preview(view).facing)
        assertEquals(R.mipmap.ic_flash_normal, icon(flash))
        switch.performClick()
        assertEquals(0, preview(view).facing)

        cameras(front = false)
        // With a back camera only, the tap shows the no-front-camera toast and facing stays 0.
        running().let { activity = it.first; view = it.second }
        activity.findViewById<View>(R.id.switch_camera_btn).performClick()
        idle()
        assertEquals(app.getString(R.string.tips_front_camera_not_exists), ShadowToast.getTextOfLatestToast())
        assertEquals(0, preview(view).facing)

        // a front camera alone previews, and switching keeps it
        cameras(facings = listOf(1))
        running().let { activity = it.first; view = it.second }
        // A lone front camera is opened from the start, so the facing is 1 without any switch.
        assertEquals(1, preview(view).currentFacing)
        activity.findViewById<View>(R.id.switch_camera_btn).performClick()
        assertEquals(1, preview(view).currentFacing)
        assertTrue(preview(view).isCameraOpen)
    }

    @Test
    fun shutterOpensTheReviewWithTheFrameOrOffersToAskForStorage() {
        cameras(front = false)
        var activity = running(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE).first
        val shutter = activity.findViewById<View>(R.id.shutter_btn)
        // Raw down and up events let the test read the pressed alpha, 0.7, before the release
        // restores 1.
        val now = SystemClock.uptimeMillis()
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(0.7f, shutter.alpha, 0f)
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(1f, shutter.alpha, 0f)
        // The review screen starts only after capture, so the test polls; the bitmap passed on to
        // PictureReviewActivity is 1080x1920, the size of the view.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PictureReviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val bitmap: Bitmap = field(PictureReviewActivity, "bitmap", PictureReviewActivity::class.java)
        assertEquals(1080, bitmap.width)
        assertEquals(1920, bitmap.height)

        // With storage revoked, the shutter opens the storage dialog, and confirming requests
        // storage alone.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = start(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.shutter_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.do_not_grant_storage_permission_can_not_save_picture), dialogText(dialog, R.id.title))
        dialog.findViewById<View>(R.id.confirm_btn).performClick()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun albumButtonShowsOnlyWithPicturesAndOpensTheAlbum() {
        val activity = start()
        val album = activity.findViewById<View>(R.id.album_btn)
        // The button is hidden while the album is empty and shows once one picture exists.
        idleUntil { album.visibility == View.GONE }
        insertPicture(app.filesDir.path + "/one.jpg")
        idleUntil { album.visibility == View.VISIBLE }
        album.performClick()
        assertEquals(AlbumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingAndTerminateButtons() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Added before the screen is built so it has an accelerometer to register its listener on.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val controller = Robolectric.buildActivity(PreviewActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(1, sensors.listeners.size)
        activity.findViewById<View>(R.id.setting_btn).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Terminate only marks the screen finishing; the listener count is checked once the
        // controller has destroyed it.
        activity.findViewById<View>(R.id.terminate_btn).performClick()
        assertTrue(activity.isFinishing)
        // the closed screen no longer listens to the orientation sensor
        controller.pause().stop().destroy()
        assertEquals(0, sensors.listeners.size)
    }
}
