/*
 * Shows the saved album pictures in a four-column grid and lets the user remove them. The activity
 * observes the view model's records and hands each new array to GridAdapter. The toolbar's delete
 * item puts the adapter into delete mode, which shows a delete mask on every cell, and Back leaves
 * that mode before it closes the screen. Tapping a cell's delete button fades the cell out; the
 * DeleteAnimationListener set in onCreate then leaves delete mode, shows the menu item again and
 * deletes the picture through the app repository on a background coroutine. Code that touches
 * deleteMenuBtn needs the options menu to have been created first.
 */
package ai.magnifier.ui

import ai.magnifier.App
import ai.magnifier.app.R
import ai.magnifier.db.AlbumPictureEntity
import ai.magnifier.viewmodel.MainViewModel
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

class AlbumActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Set once in onCreate and shared with the observer, the menu handlers and onBackPressed.
     */
    private lateinit var gridAdapter: GridAdapter
    /**
     * Assigned only in onCreateOptionsMenu and hidden for as long as delete mode lasts.
     */
    private lateinit var deleteMenuBtn: MenuItem

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The title feature is dropped before setContentView, because window features can't be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_album)
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolBar)
        toolBar.setNavigationOnClickListener { finish() }

        val grid: RecyclerView = findViewById(R.id.grid)
        // Four columns, the same count that onBindViewHolder divides the screen width by.
        val layoutManager = GridLayoutManager(this, 4)
        grid.layoutManager = layoutManager
        gridAdapter = GridAdapter()
        // A deletion ends delete mode and restores the menu item before the picture is removed
        // from the repository; a delete tapped while another fades still removes its own picture.
        gridAdapter.deleteAnimationListener = object : DeleteAnimationListener {
            override fun onPictureDeleted(picture: AlbumPictureEntity) {
                gridAdapter.exitDeleteMode()
                deleteMenuBtn.isVisible = true
                GlobalScope.launch {
                    (application as App).getRepository().delete(picture)
                }
            }
        }
        grid.adapter = gridAdapter
        // The grid changes only when the observed records deliver a new array, so a deleted
        // picture stays in the list until that happens.
        ViewModelProviders.of(this).get(MainViewModel::class.java).records.observe(this, object :
            Observer<Array<AlbumPictureEntity>> {
            override fun onChanged(pictures: Array<AlbumPictureEntity>?) {
                // setPictures replaces the whole array and redraws every cell.
                GlobalScope.launch(Dispatchers.Main) {
                    gridAdapter.setPictures(pictures!!)
                }
            }
        })
    }

    override fun onClick(view: View?) {
        when(view!!.getId()) {

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            menuInflater.inflate(R.menu.toolbar_menu, menu)
            // Kept so that delete mode can hide this item and exiting can show it again.
            deleteMenuBtn = menu.findItem(R.id.delete)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            R.id.delete -> {
                // The item is hidden so delete mode can't be entered twice; every exit path makes
                // it visible again.
                deleteMenuBtn.isVisible = false
                gridAdapter.enterDeleteMode()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // In delete mode, Back only leaves that mode and keeps the screen open.
        if (gridAdapter.isDeleting) {
            deleteMenuBtn.isVisible = true
            gridAdapter.exitDeleteMode()
        } else {
            super.onBackPressed()
        }
    }

    class GridAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Starts empty, so the grid shows no cells until the first observer update.
         */
        private var pictures: Array<AlbumPictureEntity> = arrayOf()
        lateinit var deleteAnimationListener: DeleteAnimationListener
        /**
         * Read at bind time to decide whether each cell shows its delete mask.
         */
        private var deleting: Boolean = false

        val isDeleting: Boolean
                    get() = deleting

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_picture, parent, false)
            return PictureViewHolder(view)
        }

        fun setPictures(pictureList: Array<AlbumPictureEntity>) {
            pictures = pictureList
            notifyDataSetChanged()
        }

        fun enterDeleteMode() {
            deleting = true
            // notifyDataSetChanged rebinds every cell so that each mask follows the new mode.
            notifyDataSetChanged()
        }

        fun exitDeleteMode() {
            deleting = false
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return pictures.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as PictureViewHolder
            // Four square cells per row, with 1/200 of the screen width as spacing unit
            val width = (MagnifierUtils.getScreenWidth(vh.itemView.context) - 6 * (MagnifierUtils.getScreenWidth(vh.itemView.context) / 200)) / 4
            vh.itemView.layoutParams.width = width
            vh.itemView.layoutParams.height = width
            val layoutParams = vh.itemView.layoutParams as GridLayoutManager.LayoutParams
            layoutParams.bottomMargin = 2 * (MagnifierUtils.getScreenWidth(vh.itemView.context) / 200)
            // A recycled view may have faded to 0 during an earlier delete animation, so its
            // opacity is reset on every bind.
            vh.itemView.alpha = 1f
            val spacing = MagnifierUtils.getScreenWidth(vh.itemView.context) / 200
            val picture = pictures[position]
            Glide.with(holder.itemView.context).load(File(picture.path)).into(vh.pictureView)
            // A tap opens PictureViewActivity and passes the picture's file path under "KEY_PATH".
            holder.itemView.setOnClickListener { holder.itemView.context.startActivity(Intent(holder.itemView.context, PictureViewActivity::class.java).apply { this.putExtra("KEY_PATH", picture.path) }) }
            vh.deleteButton.setOnClickListener {
                // Fades the cell from opaque to clear over 200 ms.
                val animator = ValueAnimator.ofFloat(1f, 0f).setDuration(200)
                animator.addUpdateListener { holder.itemView.alpha = it.animatedValue as Float }
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animator: Animator?) {
                        // Uses the picture captured when this cell was bound, as the array may
                        // have been replaced during the fade.
                        deleteAnimationListener.onPictureDeleted(picture)
                    }

                    override fun onAnimationCancel(animator: Animator?) {}
                    override fun onAnimationRepeat(animator: Animator?) {}
                    override fun onAnimationStart(animator: Animator?) {}
                })
                animator.start()
            }
            // GONE removes the mask from the layout entirely when the adapter isn't in delete
            // mode.
            vh.deleteMask.visibility = if (deleting) View.VISIBLE else View.GONE
        }

        class PictureViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            /**
             * The views are looked up once per holder, and a layout missing any of these ids fails
             * as soon as the holder is created.
             */
            val pictureView: ImageView = itemView.findViewById<ImageView>(R.id.picture)!!
            val deleteButton: ImageView = itemView.findViewById<ImageView>(R.id.delete_btn)!!
            val deleteMask: View = itemView.findViewById<View>(R.id.delete_mask)!!
        }
    }

    interface DeleteAnimationListener {
        /**
         * Called after the fade ends, with the picture that was bound to the faded cell.
         */
        fun onPictureDeleted(picture: AlbumPictureEntity)
    }
}
