/*
 * A class-level hook starts an AnalyticsServer and sets the analytics.url system property, which
 * Api.baseUrl's getter prefers over the app's own address, so that property is in place before the
 * test's application sends anything. The one test finds the launcher activity through the package
 * manager, takes it to resumed and drains the main looper. It then prints the view tree and the
 * requested permissions, gives pending sends time to arrive, and lists every event the server
 * holds.
 */
package ai.magnifier;

import static org.robolectric.Shadows.shadowOf;

import analytics.AnalyticsServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The app's start here (README): Robolectric creates App from the manifest, the launcher activity is
 * started and resumed, and the analytics stand-in runs on 127.0.0.1 with the app pointed at it.
 * Prints the launcher screen's views and the events that the stand-in received.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static AnalyticsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AnalyticsServer();
        // The getter reads this property on each access, so every later request goes to the local
        // server.
        System.setProperty("analytics.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test in the class has finished.
        server.close();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent only names the activity class, so it is loaded by reflection to give
        // buildActivity a concrete type.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup carries the activity through create, start, post-create, resume and visible in a
        // single call.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted during startup, so the printed views and the permission request
        // include its effects.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("screen: " + activity.getClass().getName());
        print(activity.findViewById(android.R.id.content), "  ");
        System.out.println("permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Waits up to 5000 ms for a launch event, since HttpClient sends on threads of its own;
        // the result is ignored and the listing follows either way.
        server.await(event -> event.name.equals("launch"), 5000);
        System.out.println("events at the analytics stand-in:");
        for (AnalyticsServer.Event event : server.events()) {
            System.out.println("  " + event);
        }
    }

    private static void print(View view, String indent) {
        // Entry names come from the resource table, e.g. android.R.id.content prints as #content.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view that is neither VISIBLE nor GONE can only be INVISIBLE.
        String shown = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " (" + shown + ")");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first walk, each level indented two spaces deeper than its parent.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
