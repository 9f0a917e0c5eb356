/*
 * Shows a bitmap handed over through the companion's setBitmap and lets the user either save it or
 * go back. setBitmap has to be called before the activity starts, because onCreate puts the shared
 * field into the image view. Saving writes the bitmap as a JPEG at quality 100 into the DCIM
 * Camera folder under a timestamped name, then inserts the path as an AlbumPictureEntity through
 * the album DAO on a background coroutine. Window transitions are turned off on create and on
 * pause, so the screen appears and leaves without animation.
 */
package ai.magnifier.ui

import ai.magnifier.App
import ai.magnifier.app.R
import ai.magnifier.db.AlbumPictureEntity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

class PictureReviewActivity : AppCompatActivity(), View.OnClickListener {
    companion object {
        /**
         * Kept in the companion, so it outlives any single instance and is shared by all of them.
         */
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap?) {
            this.bitmap = bitmap
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // Zero resources for both animations turn off the transition into this screen.
        overridePendingTransition(0, 0)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(bundle)
        setContentView(R.layout.activity_picture_review)
        findViewById<View>(R.id.back_btn).setOnClickListener(this)
        findViewById<View>(R.id.save_btn).setOnClickListener(this)
        findViewById<ImageView>(R.id.image_view).setImageBitmap(bitmap)
    }

    override fun onPause() {
        // Turns off the transition when the screen is left.
        overridePendingTransition(0, 0)
        super.onPause()
    }

    override fun onClick(view: View?) {
        when(view!!.id) {
            R.id.back_btn -> finish()
            R.id.save_btn -> {
                bitmap?.let {
                    // A recycled bitmap can't be compressed, so no file is written and the screen
                    // simply closes.
                    if (!it.isRecycled) {
                        val path =
                            Environment.getExternalStorageDirectory().absolutePath + File.separator + Environment.DIRECTORY_DCIM
                        val file = File(path, "Camera")
                        // Creates the Camera folder and its parents when they are missing; if that
                        // fails, opening the stream throws and the catch handles it.
                        if (!file.isDirectory) {
                            file.mkdirs()
                        }
                        try {
                            val picturePath =
                                file.absolutePath + File.separator + "AI_magnifier_" + MagnifierUtils.getTimestamp() + ".jpg"
                            // use closes the stream even when compress or flush throws.
                            FileOutputStream(picturePath).use { fos ->
                                it.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                fos.flush()
                            }
                            // The insert runs without being awaited, so the screen closes while
                            // the row may still be unwritten.
                            GlobalScope.launch {
                                (application as App).getDatabase().albumDao().insert(
                                    AlbumPictureEntity(picturePath)
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // A failed save is told and the screen stays, so the picture can be
                            // saved again or left with Back.
                            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show()
                            return
                        }
                    }
                }
                // Closes once the save worked, or when there was no usable bitmap.
                finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Recycles the shared bitmap once the screen is left for good, so the next launch needs a
        // fresh one from setBitmap; a screen recreated on rotation still shows it.
        bitmap?.let {
            // isFinishing is false during a configuration change, which keeps the bitmap alive for
            // the recreated screen.
            if (isFinishing && !it.isRecycled) {
                it.recycle()
            }
        }
    }
}
