/*
 * Drives one recording session end to end in a single test. Two stub programs run as child JVMs on
 * free local ports, and the SDK is pointed at them and initialised. The activity is then shown,
 * typed into, tapped and sent to the background. Jobs the SDK queued are run by hand at three
 * points, and finally the streams on disk and the server's report are printed.
 */
package app.example;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import app.capture.Clock;
import app.capture.RecorderApi;
import app.capture.SessionManager;
import app.capture.StreamFileUtils;
import app.capture.StreamRecorder;
import app.capture.TimedTag;
import pro.userx.SdkInitializer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host app, run under Robolectric: it starts the stub server and the SNTP stub of
 * stubs/ on this machine, initialises the SDK as an integrating app does, keeps its activity on
 * screen for a few seconds (a tap, some typing), goes to the background, and prints what the SDK
 * wrote and what the server received.
 *
 *     mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // The temp file's path is the stub server's command-line argument.
        File settings = File.createTempFile("stub", ".properties");
        try (FileWriter out = new FileWriter(settings)) {
            out.write("config.allowRecordSession=true\nconfig.allowSaveVideo=true\nconfig.fps=2\nconfig.needToUploadAppIcon=true\n");
        }
        Process server = start("StubServer", settings.getPath());
        Process sntp = start("SntpStub", "1500");
        try {
            Application app = RuntimeEnvironment.getApplication();
            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.rgb(0, 120, 200));
            // The package manager gets an icon to hand out, since the settings ask for the app
            // icon to be uploaded.
            shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new BitmapDrawable(app.getResources(), icon));
            RecorderApi api = SessionManager.getApi();
            // Both hosts are set before initSdk, which starts the config download and the time
            // sync at once.
            api.setServerUrl("http://127.0.0.1:" + port(server) + "/");
            SdkInitializer.setTimeServerHost("127.0.0.1:" + port(sntp));
            api.initSdk(app, "example-key", false);
            // Runs the jobs that initSdk queued before the activity comes up.
            HostJobs.runPending(app);

            // setup() takes the activity through create, start and resume, so the lifecycle
            // tracker sees a resumed screen.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity activity = controller.get();
            // Masked before the first frame is taken, so no frame shows the field's text.
            api.maskView(activity.field);
            stay(1000);
            activity.field.setText("Ada");
            int[] at = new int[2];
            activity.button.getLocationOnScreen(at);
            // Taps 10 px inside the button's top-left corner on screen; the click sends "Ada" as
            // the BUTTON event.
            tap(activity, at[0] + 10, at[1] + 10);
            api.setScreenName("Example form");
            stay(2500);

            // Runs the jobs queued while the activity was on screen.
            HostJobs.runPending(app);
            // Prints Clock.now() minus the device clock, which is the offset the time sync
            // applied.
            System.out.println("clock: synced time is " + (Clock.now() - System.currentTimeMillis()) + " ms ahead of the device");
            // Pause then stop puts the app in the background; the stay after it lets the posted
            // main-looper work run.
            controller.pause().stop();
            stay(2500);
            System.out.println("== what the SDK wrote");
            for (TimedTag stream : StreamFileUtils.listStreams()) {
                File meta = new File(StreamRecorder.getStreamMetaPath(stream.getTag()));
                File images = new File(StreamRecorder.getStreamImagesPath(stream.getTag()));
                System.out.println("stream " + stream.getTag() + ": frames file " + images.length() + " bytes");
                if (meta.exists()) {
                    for (String line : Files.readAllLines(meta.toPath())) {
                        System.out.println("  " + line);
                    }
                }
            }
            HostJobs.runPending(app);
            // Waits 1.5 s before asking the stub server for its report.
            Thread.sleep(1500);
            System.out.println("== what the stub server received");
            System.out.println(get("http://127.0.0.1:" + port(server) + "/report"));
            System.out.println("streams left on the device: " + StreamFileUtils.listStreams().size());
        } finally {
            server.destroy();
            sntp.destroy();
        }
    }

    /**
     * Keeps the app on screen: the main looper runs its delayed tasks while real time passes.
     */
    private static void stay(long millis) throws InterruptedException {
        // Steps in 100 ms slices: 2500 ms gives 25 steps. Each advances the looper's clock and
        // real time by the same amount, so delayed tasks and wall-clock stamps stay in step.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void tap(ExampleActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the same down time; the up event comes 50 ms after the down.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Keeps each child's port, since a Process does not expose it.
     */
    private static final java.util.Map<Process, Integer> ports = new java.util.HashMap<>();

    private static Process start(String program, String argument) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed so the child can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the stub's source file directly with this JDK's java launcher, passing the port and
        // the argument.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + program + ".java",
                String.valueOf(port), argument).redirectErrorStream(true).start();
        // Blocks until the child prints its first line and echoes it, so start returns only after
        // the stub has begun running.
        System.out.println(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
        ports.put(p, port);
        return p;
    }

    private static int port(Process p) {
        return ports.get(p);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            // Only the first line of the response body is returned.
            return in.readLine();
        }
    }
}
