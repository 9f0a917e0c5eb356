/*
 * Full-screen viewer that uses Glide to load the image named by the KEY_PATH intent extra into a
 * zoomable PhotoView, and that finishes when the close button is clicked.
 */
package ai.magnifier.ui;

import kotlin.jvm.internal.Intrinsics;

import ai.magnifier.app.R;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import uk.co.senab.photoview.PhotoView;

public final class PictureViewActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // Only the close button registers this listener, so any other id is ignored. A null view
        // throws NullPointerException.
        if (view == null) {
            Intrinsics.throwNpe();
        }
        if (view.getId() == R.id.close_btn) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the first
        // layout already has no status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.activity_picture_view);
        PhotoView photoView = (PhotoView) findViewById(R.id.image_view);
        // The extra is read as a string and passed straight to Glide.load as the image location.
        String imagePath = getIntent().getStringExtra("KEY_PATH");
        Glide.with(this).load(imagePath).into(photoView);
        findViewById(R.id.close_btn).setOnClickListener(this);
    }
}
