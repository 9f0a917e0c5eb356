/*
 * Robolectric tests of the album screens: the review screen saving a bitmap as a JPEG and adding
 * it to the album, the grid's order, delete mode and opening a picture, the picture viewer
 * closing, and the settings switch. setUp calls freshViewModelFactory before each test. Rows are
 * added with insertPicture and read back with album(), and checks that follow a database change
 * poll with idleUntil instead of asserting at once.
 */
package ai.magnifier

import ai.magnifier.app.R
import ai.magnifier.ui.AlbumActivity
import ai.magnifier.ui.PictureReviewActivity
import ai.magnifier.ui.PictureViewActivity
import ai.magnifier.ui.SettingActivity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlbumScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshViewModelFactory()

    /**
     * Treats the first ImageButton among the toolbar's children as its navigation button; first
     * throws NoSuchElementException when there is none.
     */
    private fun navigate(toolbar: Toolbar) =
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()

    @Test
    fun reviewSavesTheJpegAndListsItOrGoesBack() {
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        // The review screen receives its picture through a static setter, so it must be set before
        // the activity is built.
        PictureReviewActivity.setBitmap(bitmap)
        val controller = Robolectric.buildActivity(PictureReviewActivity::class.java).setup()
        // turning the phone recreates the screen, which still shows the picture
        val review = controller.recreate().get()
        // Recreation must show the very object that was handed over, not a copy, and must not
        // recycle it.
        assertSame(bitmap, (review.findViewById<ImageView>(R.id.image_view).drawable as BitmapDrawable).bitmap)
        assertFalse(bitmap.isRecycled)
        review.findViewById<View>(R.id.save_btn).performClick()
        assertTrue(review.isFinishing)
        val folder = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera")
        // single fails on zero or several files, so saving must write exactly one file to
        // DCIM/Camera.
        val saved = folder.listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("AI_magnifier_\\d{14}\\.jpg")))
        assertTrue(saved.length() > 0)
        // The album row lands after the file is written, so the test polls, then checks that the
        // row holds the saved file's absolute path.
        idleUntil { album().isNotEmpty() }
        assertEquals(listOf(saved.absolutePath), album().map { it.path })
        controller.pause().stop().destroy()
        // Saving finished the screen, but the bitmap is recycled only once the screen is
        // destroyed.
        assertTrue(bitmap.isRecycled)

        // Second pass: back finishes the screen without writing, so the folder still holds only
        // the earlier file.
        PictureReviewActivity.setBitmap(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888))
        val back = Robolectric.buildActivity(PictureReviewActivity::class.java).setup().get()
        back.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(back.isFinishing)
        assertEquals(1, folder.listFiles()!!.size)
    }

    @Test
    fun albumListsNewestFirstDeletesInDeleteModeAndOpensAPicture() {
        // second.jpg is inserted later and gets the higher id, so getAll, ordered by id
        // descending, shows it first.
        insertPicture("/sdcard/DCIM/Camera/first.jpg")
        insertPicture("/sdcard/DCIM/Camera/second.jpg")
        val album = Robolectric.buildActivity(AlbumActivity::class.java).setup().get()
        val grid = album.findViewById<RecyclerView>(R.id.grid)
        idleUntil { grid.adapter!!.itemCount == 2 && grid.childCount == 2 }
        // Gathers the delete-mask visibility of every laid-out item into a set, so a one-element
        // set means all items agree.
        val masks = { (0 until grid.childCount).map { grid.getChildAt(it).findViewById<View>(R.id.delete_mask).visibility }.toSet() }
        assertEquals(setOf(View.GONE), masks())

        // Back in delete mode only leaves it
        shadowOf(album).clickMenuItem(R.id.delete)
        idle()
        assertEquals(setOf(View.VISIBLE), masks())
        album.onBackPressed()
        idle()
        assertEquals(setOf(View.GONE), masks())
        assertFalse(album.isFinishing)

        shadowOf(album).clickMenuItem(R.id.delete)
        idle()
        // Deletes the first item laid out, the newest, second.jpg; the 300 ms advance lets the
        // delayed removal run before the adapter shrinks.
        grid.getChildAt(0).findViewById<View>(R.id.delete_btn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        idleUntil { grid.adapter!!.itemCount == 1 }
        assertEquals(listOf("/sdcard/DCIM/Camera/first.jpg"), album().map { it.path })
        idleUntil { grid.childCount == 1 }
        assertEquals(setOf(View.GONE), masks())

        // Outside delete mode, a tap on an item starts PictureViewActivity with the picture's path
        // in the KEY_PATH extra.
        grid.getChildAt(0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(PictureViewActivity::class.java.name, opened.component!!.className)
        assertEquals("/sdcard/DCIM/Camera/first.jpg", opened.getStringExtra("KEY_PATH"))

        album.onBackPressed()
        assertTrue(album.isFinishing)

        // two deletes tapped in quick succession remove the two pictures tapped, though the
        // album changes while the second fades
        insertPicture("/sdcard/DCIM/Camera/third.jpg")
        // The album now holds first.jpg and third.jpg, so the new screen lays out two items.
        val quick = Robolectric.buildActivity(AlbumActivity::class.java).setup().get()
        val quickGrid = quick.findViewById<RecyclerView>(R.id.grid)
        idleUntil { quickGrid.childCount == 2 }
        shadowOf(quick).clickMenuItem(R.id.delete)
        // With frames paused the grid is not laid out again, so index 1 below still hits the item
        // that was second before the first delete.
        ShadowChoreographer.setPaused(true)
        quickGrid.getChildAt(0).findViewById<View>(R.id.delete_btn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        quickGrid.getChildAt(1).findViewById<View>(R.id.delete_btn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        idleUntil { quickGrid.adapter!!.itemCount == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Both tapped pictures must be gone from the database, not only from the adapter.
        idleUntil { album().isEmpty() }

        val toolbarAlbum = Robolectric.buildActivity(AlbumActivity::class.java).setup().get()
        navigate(toolbarAlbum.findViewById(R.id.tool_bar))
        assertTrue(toolbarAlbum.isFinishing)
    }

    @Test
    fun pictureViewShowsThePathAndCloses() {
        val file = File(app.filesDir, "picture.jpg")
        // A real 4x4 JPEG in the app's files dir, so the viewer has a decodable file at that path.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val intent = Intent(app, PictureViewActivity::class.java).putExtra("KEY_PATH", file.path)
        val view = Robolectric.buildActivity(PictureViewActivity::class.java, intent).setup().get()
        view.findViewById<View>(R.id.close_btn).performClick()
        assertTrue(view.isFinishing)
    }

    @Test
    fun settingsSwitchShowsAndStoresTheRecordZoomSetting() {
        // The stored value true must appear as a checked switch, and a single click must store
        // false.
        ai.magnifier.ui.MagnifierUtils.setZoomSwitchState(app, true)
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = settings.findViewById<SwitchCompat>(R.id.record_zoom_value_switch)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(ai.magnifier.ui.MagnifierUtils.getZoomSwitchState(app))
        navigate(settings.findViewById(R.id.tool_bar))
        assertTrue(settings.isFinishing)
    }
}
