/*
 * Runs the full-screen camera viewfinder and connects the layout's buttons and two seek bars to a
 * CameraView, which receives zoom and brightness values, flash and camera-switch commands, and
 * capture requests. Runtime permissions for camera, storage and phone state are requested together
 * under request code 2. The retry dialogs reuse that same code, so one result handler covers every
 * request. The camera view is resumed only while camera permission is held, either in onResume or
 * when a grant arrives. A captured bitmap goes to PictureReviewActivity through its static setter
 * before that screen starts, and the album button shows the first entry of the observed album
 * list.
 */
package ai.magnifier.ui

import ai.magnifier.app.R
import ai.magnifier.db.AlbumPictureEntity
import ai.magnifier.touch.BitmapCallback
import ai.magnifier.touch.TouchAlphaListener
import ai.magnifier.viewmodel.MainViewModel
import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * 取景器界面
 */
class PreviewActivity : AppCompatActivity() , CameraView.SurfaceListener,
        View.OnClickListener {

    private lateinit var cameraView: CameraView
    private lateinit var zoomAdjustBar: AppCompatSeekBar
    private lateinit var adjustBtn: ImageView
    private lateinit var shutterBtn: View
    private lateinit var flashBtn: ImageView
    private lateinit var adjustBarContainer: View
    private lateinit var zoomText: TextView
    private lateinit var brightnessText: TextView
    /**
     * True while the zoom and brightness bar container is expanded. It changes only in
     * onAnimationEnd, so during the 300 ms animation it still holds the previous state.
     */
    private var adjustBarShown: Boolean = false
    /**
     * Tag passed with every logMessage call in this activity.
     */
    private val TAG = PreviewActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or Android throws, so this
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_preview)
        cameraView = findViewById(R.id.gl_surface_view)
        adjustBtn = findViewById(R.id.adjust_btn)
        shutterBtn = findViewById(R.id.shutter_btn)
        adjustBarContainer = findViewById(R.id.adjust_bar_container)
        zoomText = findViewById(R.id.zoomText)
        brightnessText = findViewById(R.id.brightnessText)


        adjustBtn.setOnClickListener(this)
        findViewById<View>(R.id.terminate_btn).setOnClickListener(this)
        findViewById<View>(R.id.switch_camera_btn).setOnClickListener(this)
        findViewById<View>(R.id.setting_btn).setOnClickListener(this)
        zoomAdjustBar = findViewById(R.id.zoom_adjust_bar)
        zoomAdjustBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            // Also fires for programmatic progress changes (fromUser false), so the restore in
            // onSurfaceReady pushes the zoom to the camera as well. Division by 100f makes the
            // maths float: progress 30 gives 1 + 900 / 100 / 10 = 1.9, and progress 0 gives
            // exactly 1.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 进度按平方映射到缩放倍数
                cameraView.setZoom(1 + progress * progress / 100f / 10)
            }
        })
        // Registers this activity so CameraView can call onSurfaceReady once its surface exists.
        cameraView.surfaceListener = this
        val brightnessAdjustBar: AppCompatSeekBar = findViewById<AppCompatSeekBar>(R.id.brightness_adjust_bar)
        brightnessAdjustBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // A progress of 0 is sent as 1, so setBrightness receives at least 1 for any
                // non-negative position; positions 0 and 1 give the same brightness.
                cameraView.setBrightness(if (progress == 0) 1 else progress)
            }
        })

        shutterBtn.setOnClickListener(this)
        flashBtn = findViewById(R.id.flash_btn)
        flashBtn.setOnClickListener(this)

        val albumBtn = findViewById<ImageView>(R.id.album_btn)
        albumBtn.setOnClickListener(this)
        // The LiveData observer is bound to this activity's lifecycle and runs again on every new
        // emission, refreshing the album thumbnail each time.
        ViewModelProviders.of(this).get(MainViewModel::class.java).getLatestAlbum().observe(this, Observer { pictures: Array<AlbumPictureEntity> ->
            GlobalScope.launch(Dispatchers.Main) {
                // Only the first array element is shown; an empty array hides the button entirely
                // instead of leaving a blank image.
                if (pictures.isNotEmpty()) {
                    albumBtn.visibility = View.VISIBLE
                    // Crops the image file to the button's bounds, then rounds its corners by 3 dp
                    // converted to pixels for the current screen density.
                    Glide.with(this@PreviewActivity)
                            .load(File(pictures[0].path))
                            .apply(RequestOptions().transforms(CenterCrop(),
                                    RoundedCorners(MagnifierUtils.instance.dpToPx(this@PreviewActivity, 3f))))
                            .into(albumBtn)
                } else {
                    albumBtn.visibility = View.GONE
                }
            }
        });

        // Runtime permission prompts exist only from Android M; on older versions these
        // permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestMissingPermissions()
        }

        shutterBtn.setOnTouchListener(TouchAlphaListener())
    }

    /**
     * 请求尚未获得的权限
     */
    private fun requestMissingPermissions() {
        // Collects only the permissions not yet granted, so the system prompt lists just those.
        val permissions = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {

            MagnifierUtils.instance.logMessage(TAG, "camera permission acquired")
        } else {
            MagnifierUtils.instance.logMessage(TAG, "camera permission not acquired")
            permissions.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {

            MagnifierUtils.instance.logMessage(TAG, "storage permission acquired")
        } else {
            MagnifierUtils.instance.logMessage(TAG, "storage permission not acquired")
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {

            MagnifierUtils.instance.logMessage(TAG, "read phone state permission acquired")
        } else {
            MagnifierUtils.instance.logMessage(TAG, "read phone state permission not acquired")
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }

        // Nothing is requested when all three are already granted. Code 2 is the value
        // onRequestPermissionsResult checks for.
        if (!permissions.isEmpty()) {
            val pms = permissions.toTypedArray()
            ActivityCompat.requestPermissions(this,
                    pms,
                    2)
        }
    }

    override fun onClick(v: View?) {
        // Dispatches on the id of each view that registered this activity as its click listener.
        when (v!!.id) {
            R.id.terminate_btn -> {
                this@PreviewActivity.finish()
            }

            R.id.adjust_btn -> {
                // Collapse branch: the bar container shrinks and the zoom and brightness labels
                // fade out.
                if (adjustBarShown) {
                    adjustBtn.setImageResource(R.mipmap.ic_adjust_normal)
                    // Both directions animate the same 0 to 1 fraction over 300 ms; each update
                    // listener turns it into a height and an alpha.
                    val anim = ValueAnimator.ofFloat(0f, 1f).setDuration(300)
                    anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animation: ValueAnimator) {
                            val params = adjustBarContainer.layoutParams
                            // Height is 100 − 50·t dp. At t = 0.5 that is 75 dp, and the container
                            // ends at 50 dp.
                            params.height = MagnifierUtils.instance.dpToPx(
                                    applicationContext,
                                    100f - animation.animatedValue as Float * 50)
                            adjustBarContainer.layoutParams = params
                            zoomText.alpha = 1f - animation.animatedValue as Float
                            brightnessText.alpha = 1f - animation.animatedValue as Float
                        }

                    })
                    anim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        // Starts the labels fully opaque so the fade runs from a known value.
                        override fun onAnimationStart(animation: Animator?) {
                            zoomText.alpha = 1f
                            brightnessText.alpha = 1f
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            adjustBarShown = false
                            zoomText.alpha = 0f
                            brightnessText.alpha = 0f
                            // INVISIBLE rather than GONE keeps the labels' layout space while they
                            // are hidden.
                            zoomText.visibility = View.INVISIBLE
                            brightnessText.visibility = View.INVISIBLE
                        }
                    })
                    anim.start()
                } else {
                    // Expand branch: the exact reverse of the collapse branch.
                    adjustBtn.setImageResource(R.mipmap.ic_adjust_clicked)
                    val anim = ValueAnimator.ofFloat(0f, 1f).setDuration(300)
                    anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animation: ValueAnimator) {
                            val params = adjustBarContainer.layoutParams
                            // Height is 50 + 50·t dp. At t = 0.5 that is 75 dp, and the container
                            // ends at 100 dp.
                            params.height = MagnifierUtils.instance.dpToPx(
                                    applicationContext,
                                    50f + animation.animatedValue as Float * 50f)
                            adjustBarContainer.layoutParams = params
                            zoomText.alpha = animation.animatedValue as Float
                            brightnessText.alpha = animation.animatedValue as Float

                        }
                    })
                    anim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                            zoomText.alpha = 0f
                            brightnessText.alpha = 0f
                            // The labels become visible at alpha 0 so the update listener can fade
                            // them in from transparent.
                            zoomText.visibility = View.VISIBLE
                            brightnessText.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            adjustBarShown = true
                            zoomText.alpha = 1f
                            brightnessText.alpha = 1f
                        }
                    })
                    anim.start()
                }
            }

            R.id.shutter_btn -> {
                // Checked on every tap. Without storage permission no capture is taken, and a
                // dialog offers to ask again.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    cameraView.takePicture(object : BitmapCallback {
                        override fun onBitmap(bitmap: Bitmap) {
                            val intent = Intent(this@PreviewActivity,
                                    PictureReviewActivity::class.java)
                            // The bitmap is stored in PictureReviewActivity's static setter before
                            // startActivity, so the review screen can read it once it starts.
                            PictureReviewActivity.setBitmap(bitmap)
                            startActivity(intent)
                        }

                    })
                } else {
                    MagnifierUtils.instance.logMessage(TAG, "shutter button click, but storage permission not acquired")
                    val dialog = ConfirmDialog(
                            this,
                            getString(R.string.do_not_grant_storage_permission_can_not_save_picture),
                            getString(R.string.request_again),
                            getString(R.string.cancel),
                            R.color.colorBlue,
                            R.color.gray)
                    dialog.setListener(object : DialogBtnListener {
                        override fun onConfirm() {
                            // Reuses request code 2, so the answer lands in
                            // onRequestPermissionsResult, where a storage denial shows a toast.
                            ActivityCompat.requestPermissions(this@PreviewActivity,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    2)
                        }

                        override fun onCancel() {
                        }

                    })
                    dialog.show()
                }

            }

            R.id.flash_btn -> {
                cameraView.toggleFlash(flashBtn)
            }

            R.id.setting_btn -> {
                startActivity(Intent(this, SettingActivity::class.java))
            }

            R.id.switch_camera_btn -> {
                // 切换摄像头时重置闪光灯图标
                flashBtn.setImageResource(R.mipmap.ic_flash_normal)
                // Camera switching is handled inside CameraView; this screen only resets the flash
                // icon above.
                cameraView.switchCamera()
            }

            R.id.album_btn -> {
                startActivity(Intent(this, AlbumActivity::class.java))
            }
        }
    }

    override fun onPause() {
        // On M and later, pausing happens only when camera permission is held. This mirrors
        // onResume, which resumes the view only in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {

                cameraView.onPause()
            }
        } else {
            cameraView.onPause()
        }

        // The camera view is paused before the activity's own pause runs.
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Without camera permission the view is neither shown nor resumed here; the grant handler
        // below does that later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            MagnifierUtils.instance.logMessage(TAG, "camera permission acquired")
            cameraView.visibility = View.VISIBLE
            cameraView.onResume()
        }


    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 2) {
            // Walks only up to the shorter of the two arrays. An interrupted request can return
            // empty arrays, in which case the loop body never runs.
            val count = Math.min(permissions.size, grantResults.size)
            for (i in 0..count - 1) {
                when (permissions[i]) {
                    // A grant shows and resumes the camera view right away. A denial opens a
                    // dialog to ask again or leave the screen.
                    Manifest.permission.CAMERA -> {
                        if (grantResults.isNotEmpty() && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                            cameraView.visibility = View.VISIBLE
                            cameraView.onResume()
                        } else {
                            val dialog = ConfirmDialog(
                                    this,
                                    getString(R.string.do_not_grant_camera_permission_can_not_use),
                                    getString(R.string.request_again),
                                    getString(R.string.exit),
                                    R.color.colorBlue,
                                    R.color.gray)
                            dialog.setListener(object : DialogBtnListener {
                                override fun onConfirm() {
                                    // Asking again with code 2 routes the new answer back into
                                    // this same handler, so the dialog can repeat until the user
                                    // grants or exits.
                                    ActivityCompat.requestPermissions(this@PreviewActivity,
                                            arrayOf(Manifest.permission.CAMERA),
                                            2)
                                }

                                override fun onCancel() {
                                    // Exiting closes the viewfinder, since the screen is unusable
                                    // without the camera.
                                    this@PreviewActivity.finish()
                                }

                            })
                            dialog.show()
                        }
                    }
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        // A storage denial shows only a toast; the shutter button checks storage
                        // permission again on each tap.
                        if (grantResults.isNotEmpty() &&
                                (grantResults[i] != PackageManager.PERMISSION_GRANTED)) {
                            Toast.makeText(this,
                                    R.string.do_not_grant_storage_permission_can_not_save_picture,
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                    // The phone-state result is requested but needs no handling on this screen.
                    Manifest.permission.READ_PHONE_STATE -> {

                    }
                }
            }
        }
    }

    /**
     * Runs once CameraView reports its surface ready. The saved zoom is applied only when the zoom
     * switch setting is on; otherwise the bar keeps its layout position.
     */
    override fun onSurfaceReady() {
        // 按保存的缩放倍数还原进度条位置
        if (MagnifierUtils.instance.getZoomSwitchState(this)) {
            // Inverts the onProgressChanged mapping, progress = √((zoom − 1)·1000). A saved zoom
            // of 1.9 gives √900 = 30, and toInt drops any fraction. Setting progress then triggers
            // onProgressChanged, which applies the zoom to the camera.
            zoomAdjustBar.progress = Math.sqrt(
                    (MagnifierUtils.instance.getZoomValue(this) - 1)
                            .toDouble() * 1000).toInt()
        }
    }
}
