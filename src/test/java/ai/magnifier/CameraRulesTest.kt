/*
 * Robolectric tests of the rules CameraPreview follows: preview and picture size, rotation and
 * display orientation for each facing, focus and flash fallbacks, and MagnifierUtils' gamma table.
 * Each test lays out shadow cameras with cameras(), edits their parameters through a briefly
 * opened camera, then builds a CameraPreview on an unused SurfaceTexture with a view ratio of
 * width over height.
 */
package ai.magnifier

import ai.magnifier.ui.CameraPreview
import ai.magnifier.ui.MagnifierUtils
import android.graphics.SurfaceTexture
import android.hardware.Camera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    /**
     * Opens the camera only to reach its parameters and releases it at once; the tests rely on
     * edits made here reaching the CameraPreview opened later.
     */
    private fun parameters(id: Int): Camera.Parameters {
        val camera = Camera.open(id)
        return camera.parameters.also { camera.release() }
    }

    /**
     * 1080 / 1920 = 0.5625, a portrait view.
     */
    private fun open(ratio: Float = 1080f / 1920) = CameraPreview(SurfaceTexture(0), ratio)

    @Test
    fun sizesScoreByHeightWithinTheViewRatioElseBySixteenNinthsOfTheirWidth() {
        cameras(front = false)
        shadowOf(parameters(0)).apply {
            // Clears the default list, so only the four sizes below are offered.
            initSupportedPreviewSizes()
            addSupportedPreviewSize(640, 480)
            addSupportedPreviewSize(1280, 720)
            addSupportedPreviewSize(1440, 1080)
            addSupportedPreviewSize(1920, 1080)
        }
        // 0.75: 1440x1080 scores 1440 * 9 / 16 = 810, 1920x1080 its height 1080
        var size = open(0.75f).cameraParameters.previewSize
        assertEquals(1920 to 1080, size.width to size.height)
        // 0.5: no size is narrower, so 1920x1080 scores 1080 and wins again over 1440x1080 (810)
        size = open(0.5f).cameraParameters.previewSize
        assertEquals(1920 to 1080, size.width to size.height)
        // pictures: 320x240, 640x480, 800x600 all wider than 0.5625 -> 800 * 9 / 16 = 450 wins
        size = open().cameraParameters.pictureSize
        assertEquals(800 to 600, size.width to size.height)
    }

    @Test
    fun rotationAndDisplayOrientationFollowTheCameraFacing() {
        // The preview opens facing 0, the back camera, first; both rotation and display
        // orientation are then 90.
        cameras(front = true)
        val preview = open()
        val back: Camera = field(preview, "camera")
        assertEquals(90, preview.cameraParameters.getInt("rotation"))
        assertEquals(90, shadowOf(back).displayOrientation)
        assertEquals(0, preview.getCurrentFacing())

        preview.start()
        preview.toggleFacing()
        // Read again because switching facing opens a different Camera object.
        val front: Camera = field(preview, "camera")
        assertEquals(1, preview.getCurrentFacing())
        assertEquals(270, preview.cameraParameters.getInt("rotation"))
        // mirrored: (360 - 270) % 360
        assertEquals(90, shadowOf(front).displayOrientation)
        preview.stop()
        assertFalse(preview.isCameraOpen)

        // the front camera at index 0: the back one at index 1 is opened and its rotation used
        cameras(facings = listOf(1, 0))
        val reversed = open()
        // facing is 1 here even though the back camera is the one open, because it sits at index
        // 1.
        assertEquals(1, reversed.facing)
        assertEquals(90, reversed.cameraParameters.getInt("rotation"))
    }

    @Test
    fun focusFallsBackFromContinuousToFixedInfinityOrTheFirstMode() {
        // Each pair lists the modes offered, then the mode after setAutoFocus(true) and after
        // setAutoFocus(false): continuous-picture when offered, otherwise fixed, then infinity, as
        // the last two cases trace.
        val cases = listOf(
            arrayOf("auto", "continuous-picture") to listOf("continuous-picture", "auto"),
            arrayOf("macro", "fixed", "infinity") to listOf("fixed", "fixed"),
            arrayOf("infinity", "macro") to listOf("infinity", "infinity"))
        for ((modes, expected) in cases) {
            cameras(front = false, focusModes = modes)
            val preview = open()
            preview.setAutoFocus(true)
            assertEquals(expected[0], preview.cameraParameters.focusMode)
            preview.setAutoFocus(false)
            assertEquals(expected[1], preview.cameraParameters.focusMode)
        }
    }

    @Test
    fun flashKeepsASupportedModeAndFallsBackToOff() {
        cameras(front = false)
        var preview = open()
        // Mode 2 sets torch; mode 1 is refused, so the previous mode and parameter remain.
        preview.setFlashMode(2)
        assertEquals("torch", preview.cameraParameters.flashMode)
        // "on" is not supported, "torch" is: kept
        preview.setFlashMode(1)
        assertEquals(2, preview.getFlashMode())
        assertEquals("torch", preview.cameraParameters.flashMode)

        // a camera without flash modes: forced off
        cameras(front = false)
        // With flash-mode-values removed no flash mode is supported, so a request for 2 leaves
        // mode 0 and off.
        parameters(0).remove("flash-mode-values")
        preview = open()
        preview.setFlashMode(2)
        assertEquals(0, preview.getFlashMode())
        assertEquals("off", preview.cameraParameters.flashMode)
    }

    @Test
    fun gammaTableHoldsTheCurveInTheAlphaByteTenTimes() {
        // Ten blocks of 256 entries, with the curve in the top byte and 0 in the other bytes of
        // the entries checked. Gamma 2.0: 255 * (128/255)^2 ≈ 64.25 gives 64; gamma 0.5: 255 *
        // sqrt(127/255) ≈ 179.96 gives 179, so values are truncated, not rounded.
        val table = MagnifierUtils.buildGammaTable(2.0)!!
        assertEquals(2560, table.size)
        assertEquals(0, table[0])
        assertEquals(64 shl 24, table[128])
        assertEquals(0xFF000000.toInt(), table[255])
        assertEquals(table[128], table[9 * 256 + 128])
        // gamma below 1 brightens
        assertEquals(179 shl 24, MagnifierUtils.buildGammaTable(0.5)!![127])
    }
}
