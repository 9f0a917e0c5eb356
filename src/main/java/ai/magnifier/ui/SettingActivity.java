/*
 * Full-screen settings screen. A toolbar's navigation button finishes the activity, and a switch
 * mirrors the zoom switch state read and written through MagnifierUtils.instance. Each toggle
 * writes the new state immediately. A background HandlerThread is started in onCreate and quit in
 * onDestroy.
 */
package ai.magnifier.ui;

import kotlin.jvm.internal.Intrinsics;

import ai.magnifier.app.R;

import android.os.Bundle;
import android.os.HandlerThread;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

public final class SettingActivity extends AppCompatActivity {
    private HandlerThread handlerThread;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature has to come before setContentView, which is why it precedes the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingActivity.this.finish();
            }
        });
        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.record_zoom_value_switch);
        handlerThread = new HandlerThread("HT");
        handlerThread.start();
        new SettingHandler(handlerThread, handlerThread.getLooper());
        Intrinsics.checkExpressionValueIsNotNull(switchCompat, "switchBtn");
        // The stored state is shown before the listener is attached, so setting it does not write
        // anything back.
        switchCompat.setChecked(MagnifierUtils.instance.getZoomSwitchState(this));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                MagnifierUtils.instance.setZoomSwitchState(SettingActivity.this, checked);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Quits the thread started in onCreate, so its looper does not outlive the activity.
        handlerThread.quit();
        super.onDestroy();
    }
}
