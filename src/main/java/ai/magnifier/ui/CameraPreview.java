/*
 * Drives the legacy android.hardware.Camera API to feed a preview into a SurfaceTexture. The
 * constructor and start both run the same chain. findCameraId fills cameraInfo, openCamera opens
 * the camera at index facing and fetches its Parameters, bindPreviewTexture attaches the surface,
 * and configureCamera picks sizes, rotation, focus and flash and pushes them in one setParameters
 * call. cameraParameters is the shared copy every setter edits before pushing it to the camera.
 * facing holds a camera index rather than a CameraInfo facing constant, and the setters apply
 * changes to the camera only while one is open.
 */
package ai.magnifier.ui;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import androidx.collection.SparseArrayCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraPreview {
    public static final Companion Companion = new Companion();
    /**
     * Value findCameraId stores in cameraId when facing matches no camera index.
     */
    private static int NO_CAMERA = -1;
    // flash mode index to Camera.Parameters flash mode name
    private static final SparseArrayCompat<String> flashModeNames;
    private boolean autoFocus;
    private final AtomicBoolean busy;
    private Camera camera;
    private int cameraId;
    /**
     * Filled by findCameraId. After it runs, this holds the info of camera index facing, or of the
     * last camera when facing is out of range. Both rotation computations read its facing and
     * orientation.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    public Parameters cameraParameters;
    private final float aspectRatio;
    /**
     * Display rotation in degrees passed to both rotation computations. At its default of 0, a
     * back camera's display orientation is simply the sensor orientation.
     */
    private int displayRotation;
    private int facing;
    /**
     * Index into flashModeNames. It is kept even while the camera is closed, so configureCamera
     * can apply it on the next open.
     */
    private int flashMode;
    /**
     * True between start and stop. configureCamera uses it to stop the preview around
     * setParameters and restart it afterwards.
     */
    private boolean previewing;
    private final SurfaceTexture surfaceTexture;

    public static final class Companion {
        private Companion() {
        }
    }

    static {
        // Keys 0 to 4 are the only modes applyFlashMode can name. Any other index maps to null,
        // which no supported-mode list contains.
        SparseArrayCompat<String> modes = new SparseArrayCompat<>();
        modes.put(0, "off");
        modes.put(1, "on");
        modes.put(2, "torch");
        modes.put(3, "auto");
        modes.put(4, "red-eye");
        flashModeNames = modes;
    }

    /**
     * Scores a size for the descending sort in configureCamera. Sizes flatter than aspectRatio
     * score by height; all others score width*9/16. With aspectRatio 0.75, 1920x1080 gives
     * 1080/1920 = 0.5625 < 0.75 and scores 1080. 640x480 gives 0.75, which is not below the ratio,
     * so it scores 640*9/16 = 360.
     */
    private final int sizeScore(Size size) {
        return (((float) size.height) * 1.0f) / ((float) size.width) < this.aspectRatio ? size.height : (size.width * 9) / 16;
    }

    private final boolean isSideways(int degrees) {
        return degrees == 90 || degrees == 270;
    }

    /**
     * Walks camera indices, loading each into cameraInfo, and stops at the index equal to facing,
     * so cameraInfo ends up describing that camera. With facing 1 and two cameras, indices 0 and 1
     * are read and cameraId becomes 1.
     */
    private final void findCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int index = 0; index < numberOfCameras; index++) {
            Camera.getCameraInfo(index, this.cameraInfo);
            if (index == this.facing) {
                this.cameraId = index;
                return;
            }
        }
        this.cameraId = NO_CAMERA;
    }

    /**
     * Any open camera is released first, because start opens again after the constructor already
     * did. Parameters are fetched before configureCamera because it edits cameraParameters. The
     * display orientation comes last, from the cameraInfo filled by findCameraId. A null camera
     * ends in a NullPointerException through throwNpe.
     */
    private final void openCamera() {
        if (this.camera != null) {
            releaseCamera();
        }
        this.camera = Camera.open(this.facing);
        Camera opened = this.camera;
        if (opened == null) {
            Intrinsics.throwNpe();
        }
        Parameters parameters = opened.getParameters();
        Intrinsics.checkExpressionValueIsNotNull(parameters, "mCamera!!.parameters");
        this.cameraParameters = parameters;
        configureCamera();
        Camera current = this.camera;
        if (current == null) {
            Intrinsics.throwNpe();
        }
        current.setDisplayOrientation(computeDisplayOrientation(this.displayRotation));
    }

    /**
     * Rotation for captured pictures. The front camera adds orientation and rotation.
     * Any other camera adds 180 more when rotation is 90 or 270. For example, orientation 90 and
     * rotation 90 give (90+90+180)%360 = 0.
     */
    private final int computePictureRotation(int rotation) {
        if (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (this.cameraInfo.orientation + rotation) % 360;
        }
        return ((this.cameraInfo.orientation + rotation) + (isSideways(rotation) ? 180 : 0)) % 360;
    }

    /**
     * A front camera negates the sum of rotation and sensor orientation: orientation 270 and
     * rotation 90 give (360 - 0) % 360 = 0. Other cameras subtract rotation: orientation 90 and
     * rotation 0 give 90. Adding 360 before % keeps the result between 0 and 359 when rotation
     * exceeds orientation.
     */
    private final int computeDisplayOrientation(int rotation) {
        if (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((rotation + this.cameraInfo.orientation) % 360)) % 360;
        }
        return ((this.cameraInfo.orientation - rotation) + 360) % 360;
    }

    /**
     * Records the setting even with the camera closed, so the next configureCamera reapplies it,
     * but then returns false so callers skip setParameters. Focus falls back in this order:
     * continuous-picture (only when enabled), fixed, infinity, then the first supported mode. Only
     * cameraParameters changes here; the caller pushes it to the camera.
     */
    private final boolean applyAutoFocus(boolean enabled) {
        this.autoFocus = enabled;
        if (!isCameraOpen()) {
            return false;
        }
        Parameters parameters = this.cameraParameters;
        if (parameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        if (parameters == null) {
            Intrinsics.throwNpe();
        }
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (enabled && supportedFocusModes.contains("continuous-picture")) {
            Parameters focusParameters = this.cameraParameters;
            if (focusParameters == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
            }
            if (focusParameters == null) {
                Intrinsics.throwNpe();
            }
            focusParameters.setFocusMode("continuous-picture");
        } else if (supportedFocusModes.contains("fixed")) {
            Parameters focusParameters = this.cameraParameters;
            if (focusParameters == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
            }
            if (focusParameters == null) {
                Intrinsics.throwNpe();
            }
            focusParameters.setFocusMode("fixed");
        } else if (supportedFocusModes.contains("infinity")) {
            Parameters focusParameters = this.cameraParameters;
            if (focusParameters == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
            }
            if (focusParameters == null) {
                Intrinsics.throwNpe();
            }
            focusParameters.setFocusMode("infinity");
        } else {
            Parameters focusParameters = this.cameraParameters;
            if (focusParameters == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
            }
            if (focusParameters == null) {
                Intrinsics.throwNpe();
            }
            // An empty supported-mode list makes get(0) throw here.
            focusParameters.setFocusMode(supportedFocusModes.get(0));
        }
        return true;
    }

    /**
     * Returns true only when cameraParameters changed and needs pushing. With the camera closed,
     * the mode is just stored. An unsupported mode keeps the current one if that one is supported;
     * otherwise it falls back to off and resets flashMode to 0. A null supported list always takes
     * that fallback.
     */
    private final boolean applyFlashMode(int mode) {
        if (!isCameraOpen()) {
            this.flashMode = mode;
            return false;
        }
        Parameters parameters = this.cameraParameters;
        if (parameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        if (parameters == null) {
            Intrinsics.throwNpe();
        }
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        String modeName = flashModeNames.get(mode);
        if (supportedFlashModes != null && supportedFlashModes.contains(modeName)) {
            Parameters flashParameters = this.cameraParameters;
            if (flashParameters == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
            }
            if (flashParameters == null) {
                Intrinsics.throwNpe();
            }
            flashParameters.setFlashMode(modeName);
            this.flashMode = mode;
            return true;
        } else if (supportedFlashModes != null && supportedFlashModes.contains(flashModeNames.get(this.flashMode))) {
            return false;
        } else {
            Parameters flashParameters = this.cameraParameters;
            if (flashParameters == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
            }
            if (flashParameters == null) {
                Intrinsics.throwNpe();
            }
            flashParameters.setFlashMode("off");
            this.flashMode = 0;
            return true;
        }
    }

    /**
     * Sizes are chosen by sorting copies of the supported lists by sizeScore, highest first, and
     * taking the head; an empty list makes get(0) throw. Rotation, focus and flash are then
     * written into cameraParameters, and a single setParameters call applies everything. When
     * previewing, the preview is stopped first and restarted at the end, so the new preview size
     * takes effect while the preview is halted.
     */
    private final void configureCamera() {
        if (this.previewing) {
            Camera current = this.camera;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            current.stopPreview();
        }
        List<Size> previewSizes = new ArrayList<>();
        Parameters sizeParameters = this.cameraParameters;
        if (sizeParameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        for (Size size : sizeParameters.getSupportedPreviewSizes()) {
            Intrinsics.checkExpressionValueIsNotNull(size, "size");
            previewSizes.add(size);
        }
        // best scoring size first
        kotlin.collections.CollectionsKt.sortWith(previewSizes, new Comparator<Size>() {
            @Override
            public int compare(Size first, Size second) {
                Intrinsics.checkExpressionValueIsNotNull(first, "o1");
                int firstScore = sizeScore(first);
                Intrinsics.checkExpressionValueIsNotNull(second, "o2");
                return Integer.compare(sizeScore(second), firstScore);
            }
        });
        Parameters previewParameters = this.cameraParameters;
        if (previewParameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        if (previewParameters == null) {
            Intrinsics.throwNpe();
        }
        previewParameters.setPreviewSize(previewSizes.get(0).width, previewSizes.get(0).height);
        List<Size> pictureSizes = new ArrayList<>();
        Parameters pictureSizeParameters = this.cameraParameters;
        if (pictureSizeParameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        for (Size size : pictureSizeParameters.getSupportedPictureSizes()) {
            Intrinsics.checkExpressionValueIsNotNull(size, "size");
            pictureSizes.add(size);
        }
        kotlin.collections.CollectionsKt.sortWith(pictureSizes, new Comparator<Size>() {
            @Override
            public int compare(Size first, Size second) {
                Intrinsics.checkExpressionValueIsNotNull(first, "o1");
                int firstScore = sizeScore(first);
                Intrinsics.checkExpressionValueIsNotNull(second, "o2");
                return Integer.compare(sizeScore(second), firstScore);
            }
        });
        Parameters pictureParameters = this.cameraParameters;
        if (pictureParameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        if (pictureParameters == null) {
            Intrinsics.throwNpe();
        }
        pictureParameters.setPictureSize(pictureSizes.get(0).width, pictureSizes.get(0).height);
        Parameters rotationParameters = this.cameraParameters;
        if (rotationParameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        if (rotationParameters == null) {
            Intrinsics.throwNpe();
        }
        // Picture rotation uses the same cameraInfo and displayRotation as the display orientation
        // set in openCamera.
        rotationParameters.setRotation(computePictureRotation(this.displayRotation));
        applyAutoFocus(this.autoFocus);
        applyFlashMode(this.flashMode);
        Camera target = this.camera;
        if (target == null) {
            Intrinsics.throwNpe();
        }
        Parameters parameters = this.cameraParameters;
        if (parameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        target.setParameters(parameters);
        if (this.previewing) {
            Camera current = this.camera;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            current.startPreview();
        }
    }

    /**
     * With no camera it does nothing. Otherwise it releases the camera and clears the field, so
     * isCameraOpen turns false.
     */
    private final void releaseCamera() {
        if (this.camera != null) {
            Camera current = this.camera;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            current.release();
            this.camera = null;
        }
    }

    /**
     * Throws UninitializedPropertyAccessException if no camera was ever opened. The returned
     * object is the one the setters edit, so changes made to it reach the camera only on the next
     * setParameters.
     */
    public final Parameters getCameraParameters() {
        Parameters parameters = this.cameraParameters;
        if (parameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
        }
        return parameters;
    }

    public final int getFacing() {
        return this.facing;
    }

    /**
     * Changing facing on an open camera restarts it with the new camera. With no camera open, the
     * value is only stored for the next start. -1000, no such camera, keeps the current one.
     */
    public final void setFacing(int facing) {
        if (this.facing != facing && facing != -1000) {
            this.facing = facing;
            if (isCameraOpen()) {
                stop();
                start();
            }
        }
    }

    public final boolean isCameraOpen() {
        return this.camera != null;
    }

    /**
     * Pushes parameters only when the value changes and the camera is open. With the camera
     * closed, applyAutoFocus still stores the value for the next configureCamera.
     */
    public final void setAutoFocus(boolean enabled) {
        if (this.autoFocus != enabled && applyAutoFocus(enabled)) {
            Camera current = this.camera;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            Parameters parameters = this.cameraParameters;
            if (parameters == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
            }
            current.setParameters(parameters);
        }
    }

    public final int getFlashMode() {
        return this.flashMode;
    }

    /**
     * setParameters runs only if applyFlashMode reports a change. An unsupported mode can leave
     * flashMode at its old value or reset it to 0.
     */
    public final void setFlashMode(int mode) {
        if (mode != this.flashMode && applyFlashMode(mode)) {
            Camera current = this.camera;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            Parameters parameters = this.cameraParameters;
            if (parameters == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCameraParameters");
            }
            current.setParameters(parameters);
        }
    }

    /**
     * Returns the first index whose CameraInfo.facing equals the given constant, or -1000 when
     * none does; -1000 is the value setFacing ignores.
     */
    public final int findCameraWithFacing(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int index = 0; index < numberOfCameras; index++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            if (info.facing == facing) {
                return index;
            }
        }
        return -1000;
    }

    /**
     * Maps the stored index back to its CameraInfo facing constant, or returns -1 when facing is
     * not a valid index. toggleFacing treats -1 like a front camera and looks for a back one.
     */
    public final int getCurrentFacing() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int index = 0; index < numberOfCameras; index++) {
            if (index == this.facing) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(index, info);
                return info.facing;
            }
        }
        return -1;
    }

    /**
     * Switches between the back and front cameras by camera index. With only one camera, the
     * lookup gives -1000, and setFacing keeps the current camera.
     */
    public final void toggleFacing() {
        if (getCurrentFacing() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            setFacing(findCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_FRONT));
        } else {
            setFacing(findCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_BACK));
        }
    }

    /**
     * Returns false without effect if already previewing. previewing is set before opening, so
     * every configureCamera in this chain treats the camera as previewing and stops and restarts
     * the preview around setParameters. openCamera releases the camera the constructor opened and
     * opens it again. The preview starts only after bindPreviewTexture has attached the surface.
     */
    public final boolean start() {
        if (this.previewing) {
            return false;
        }
        this.previewing = true;
        findCameraId();
        openCamera();
        bindPreviewTexture();
        configureCamera();
        Camera current = this.camera;
        if (current == null) {
            Intrinsics.throwNpe();
        }
        current.startPreview();
        return true;
    }

    /**
     * Does nothing unless previewing. previewing is cleared before release, so a later start runs
     * the full open chain again.
     */
    public final void stop() {
        if (this.previewing) {
            if (this.camera != null) {
                Camera current = this.camera;
                if (current == null) {
                    Intrinsics.throwNpe();
                }
                current.stopPreview();
            }
            this.previewing = false;
            releaseCamera();
        }
    }

    /**
     * Requires an open camera, or it throws NullPointerException. An IOException from
     * setPreviewTexture is rethrown unchecked.
     */
    public final void bindPreviewTexture() {
        try {
            Camera current = this.camera;
            if (current == null) {
                Intrinsics.throwNpe();
            }
            current.setPreviewTexture(this.surfaceTexture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * facing starts as the index of the first back camera, or 0 when there is none.
     */
    public CameraPreview(SurfaceTexture surfaceTexture, float aspectRatio) {
        Intrinsics.checkParameterIsNotNull(surfaceTexture, "surfaceTexture");
        this.surfaceTexture = surfaceTexture;
        this.aspectRatio = aspectRatio;
        this.busy = new AtomicBoolean(false);
        this.facing = findCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (this.facing == -1000) {
            this.facing = 0;
        }
        // Opens and configures the camera right away but leaves previewing false, so no preview
        // runs until start.
        findCameraId();
        openCamera();
        bindPreviewTexture();
        configureCamera();
    }
}
