package app.capture;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.SdkInitializer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a fresh SDK for each test (its static state is process-wide and Robolectric keeps
 * the classes between tests), the stub servers of stubs/ as processes, and the stream's events.
 */
final class TestHost {

    private TestHost() {
    }

    static Application initSdk() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        SdkInitializer.setTimeServerHost("127.0.0.1:9");
        SessionManager.getApi().initSdk(app, "test-key", false);
        return app;
    }

    static void reset() {
        try {
            endRecorderWork();
            set(SessionManager.class, "instance", null);
            set(SessionManager.class, "application", null);
            SessionManager.getRecordingState().set(false);
            SessionManager.getRecordingRequested().set(false);
            SessionManager.getViews().clear();
            set(SessionManager.class, "locationTracking", false);
            set(SessionManager.class, "batteryTracking", true);
            set(SessionManager.class, "memoryTracking", true);
            set(SessionManager.class, "recordInLowMemory", false);
            set(AccountStore.class, "instance", null);
            set(SdkSettings.class, "instance", null);
            set(SdkInitializer.class, "dataDir", null);
            set(StreamRecorder.class, "currentStream", null);
            set(ScreenEventSender.class, "timeSynced", new CountDownLatch(1));
            SdkInitializer.setServerUrl("http://localhost:8080/");
            set(TimeSync.class, "store", null);
            set(Clock.class, "offset", 0L);
            set(Clock.class, "loaded", false);
            set(ActivityService.class, "currentHolder", null);
            set(ActivityService.class, "previousHolder", null);
            set(TouchWindowCallback.class, "instance", null);
            set(DeviceScreenObserver.class, "lastPopupTime", null);
            SystemEventsService.lowStorageWarned.set(false);
            BackgroundEvents.resetWriteFlag();
            BackgroundEvents.resetEventCount();
            DeviceScreenObserver.reset();
            DeviceScreenObserver.ignoreScreenClasses();
            DeviceScreenObserver.holdScreenName(null);
            DeviceScreenObserver.setPopupTrackingEnabled(false);
            FragmentTracker.clear();
            ScreenshotUtils.reset();
            WebViewMasker.reset();
            MapsService.reset();
            MapsService.setGoogleMap(-1, null, 0);
            set(MapsService.class, "googleMapViewRef", null);
            set(MapsService.class, "googleMapFragmentRef", null);
            set(MapsService.class, "yandexMapViewRef", null);
            set(MapsService.class, "lastSnapshotTimeMs", 0L);
            ((AtomicLong) get(MapsService.class, "yandexLastCopyTimeMs")).set(0);
            WebViewMasker.paused.set(true);
            WebViewMasker.pageLoaded.set(false);
            WebViewMasker.setExtraSelectors(null);
            WebViewMasker.viewTimeoutMs = 110L;
            ApiService.setShouldContinue(true);
            TimerHelper.getInstance().stopTimer();
            Thread.setDefaultUncaughtExceptionHandler(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends the recorder work that a test leaves running, from each test class's @After (a test of
     * another graphics mode runs in a Robolectric sandbox of its own, whose classes cannot reach
     * this one's SDK): the window timer (it installs window callbacks, which force a capture) and
     * the recorder are stopped, a waiting background upload is let go, and each of their threads is
     * waited for, so that none draws views or writes streams while the next test builds its
     * activity.
     */
    static void endRecorderWork() throws Exception {
        SessionManager old = (SessionManager) get(SessionManager.class, "instance");
        Collection<?> touchQueue = old == null ? Collections.emptyList() : ReflectionHelpers.getField(old, "touchQueue");
        if (old != null) {
            TimerHelper.getInstance().stopTimer();
            old.stopVideoRecording();
            ScreenEventSender.onTimeSynced();
        }
        long end = System.currentTimeMillis() + 10000;
        for (Thread busy = busySdkThread(); busy != null || !touchQueue.isEmpty(); busy = busySdkThread()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(busy == null ? "touches still queued" : busy.getName() + " still runs: " + Arrays.toString(busy.getStackTrace()));
            }
            Thread.sleep(10);
        }
    }

    /**
     * A thread of the SDK's own that is starting or runs SDK code: the timer's, one started without
     * a name (the recorder's loop, its forced captures and save thread, the background upload), a
     * pool's (the recorder's scheduler, also while a loop task waits in it, and the server jobs),
     * and the touch writer unless it waits for the next touch.
     */
    private static Thread busySdkThread() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            String stack = Arrays.toString(entry.getValue());
            boolean own = thread.getName().matches("(Timer|Thread|pool-\\d+-thread)-\\d+");
            if (thread != Thread.currentThread() && (own && (stack.equals("[]") || stack.contains("app.capture.") || stack.contains("DelayedWorkQueue"))
                    || thread.getName().equals("SaveTouchesTask") && !(thread.getState() == Thread.State.WAITING && stack.contains("LinkedBlockingQueue.take")))) {
                return thread;
            }
        }
        return null;
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Keeps the app on screen: the main looper runs its due tasks while real time passes.
     */
    static void stay(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            stay(100);
        }
    }

    /**
     * Every event of every stream on disk, oldest stream first.
     */
    static List<JSONObject> events() throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (TimedTag stream : StreamFileUtils.listStreams()) {
            File meta = new File(StreamRecorder.getStreamMetaPath(stream.getTag()));
            if (meta.exists()) {
                for (String line : Files.readAllLines(meta.toPath())) {
                    result.add(new JSONObject(line));
                }
            }
        }
        return result;
    }

    static List<JSONObject> events(String type) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject event : events()) {
            if (event.getString("type").equals(type)) {
                result.add(event);
            }
        }
        return result;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * One of the stubs/ programs, run as its own process on a free loopback port.
     */
    static final class Stub implements AutoCloseable {
        final int port;
        final File settings;
        private final Process process;

        Stub(String program, String... settingsLines) throws Exception {
            port = freePort();
            settings = File.createTempFile("stub", ".properties");
            write(settingsLines);
            String java = System.getProperty("java.home") + "/bin/java";
            String argument = program.equals("SntpStub") ? settingsLines[0] : settings.getPath();
            process = new ProcessBuilder(java, "stubs/" + program + ".java", String.valueOf(port), argument)
                    .redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null || !line.contains("listening")) {
                throw new AssertionError(program + " did not start: " + line);
            }
        }

        void write(String... settingsLines) throws Exception {
            try (FileWriter out = new FileWriter(settings)) {
                for (String line : settingsLines) {
                    out.write(line + "\n");
                }
            }
        }

        String url() {
            return "http://127.0.0.1:" + port + "/";
        }

        JSONObject report() throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url() + "report").openConnection();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                return new JSONObject(in.readLine());
            }
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
