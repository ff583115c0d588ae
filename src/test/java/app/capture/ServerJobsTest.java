/*
 * Drives the SDK's server jobs against a StubServer process that TestHost.Stub starts on a free
 * loopback port, checking config download, session and video upload, icon upload, old-stream
 * removal and the crash path. Each test gets a fresh SDK from TestHost.initSdk and points the API
 * at the stub's URL. Scheduled jobs run only when runJobs calls HostJobs.runPending, so the tests
 * alternate runJobs with TestHost.waitFor polls. The stub is steered by rewriting its settings
 * file with server.write, and its /report JSON is read back to see which request paths arrived and
 * which streams and icons it received.
 */
package app.capture;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.example.ExampleActivity;
import app.example.HostJobs;
import pro.userx.server.model.response.SendingMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server jobs against the stub server of stubs/: config download, session upload, icon upload
 * and the crash report, with their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Lines of the stub's settings file: recording and video allowed and a frame rate of 7, which
     * configDownloadStoresTheServerSettings reads back. Tests that rewrite the file repeat the
     * first two entries because write replaces the whole file.
     */
    private static final String[] SETTINGS = {"config.allowRecordSession=true", "config.allowSaveVideo=true", "config.fps=7"};

    private TestHost.Stub server;
    private Application app;
    private RecorderApi api;

    @Before
    public void setUp() throws Exception {
        // The constructor blocks until the stub process prints a line containing "listening", and
        // throws an AssertionError otherwise.
        server = new TestHost.Stub("StubServer", SETTINGS);
        app = TestHost.initSdk();
        api = SessionManager.getApi();
        // TestHost.reset leaves the default server URL in place; this sends every request to the
        // stub's loopback port instead.
        api.setServerUrl(server.url());
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to 10 s for the SDK's own threads to go idle, failing with an AssertionError if
        // they do not, before the stub process is destroyed.
        TestHost.endRecorderWork();
        server.close();
    }

    /**
     * Each call fetches a fresh report over HTTP, so callers can poll it inside waitFor; the
     * upload test reads these paths by index.
     */
    private JSONArray requests() throws Exception {
        return server.report().getJSONArray("requests");
    }

    /**
     * Counts exact matches of path among the reported requests; for example, five reported
     * /api/uploadSessionV2 entries give 5.
     */
    private int count(String path) throws Exception {
        int n = 0;
        JSONArray requests = requests();
        for (int i = 0; i < requests.length(); i++) {
            n += requests.getString(i).equals(path) ? 1 : 0;
        }
        return n;
    }

    /**
     * The icon test calls this twice because the UPLOAD_ICON job is pending only after the config
     * job has run.
     */
    private void runJobs() throws Exception {
        HostJobs.runPending(app);
    }

    /**
     * Reads the ACTION extra of each job still pending, such as REQUEST_CONFIGS, UPLOAD_SESSION or
     * UPLOAD_ICON; a job without that extra adds null.
     */
    private List<String> pendingActions() {
        List<String> actions = new ArrayList<String>();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.getAllPendingJobs().forEach(j -> actions.add(j.getExtras().getString("ACTION")));
        return actions;
    }

    /**
     * Common preamble of the upload tests: configs first (the request stamp turns positive once a
     * download is stored), then an activity so at least one frame is stored, then flush, which
     * leaves an UPLOAD_SESSION job pending for the next runJobs.
     */
    private void recordAndFlush() throws Exception {
        runJobs();
        TestHost.waitFor("the configs", () -> AccountStore.getLastConfigsRequestStamp() > 0, 5000);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestHost.waitFor("a frame", () -> StreamRecorder.getRecordingCount() > 0, 5000);
        api.flush();
    }

    @Test
    public void configDownloadStoresTheServerSettings() throws Exception {
        runJobs();
        TestHost.waitFor("the configs", () -> AccountStore.getLastConfigsRequestStamp() > 0, 5000);
        // The stub's fps=7 reaches both the account store and a newly built recorder's frame rate.
        assertEquals(7, AccountStore.getFps());
        assertEquals(7, new NoopRecorder().getFrameRate());

        // write replaces the file, so the next download sees only this line.
        server.write("config.allowRecordSession=false");
        // Asks for the configs again and then runs the pending jobs; the wait below polls until
        // the stored flag turns false.
        new ApiService(app).downloadConfigs();
        runJobs();
        TestHost.waitFor("recording forbidden", () -> !AccountStore.isAllowRecordSession(), 5000);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // With recording forbidden, an activity's resume starts nothing: no recording, and no
        // event in any stream.
        assertFalse(api.isRecording());
        assertTrue(TestHost.events().isEmpty());
    }

    @Test
    public void anErrAnswerLeavesTheStoredSettings() throws Exception {
        // An ERR answer that also carries fps=9; the request is made, but nothing of the answer
        // may be stored.
        server.write("config.status=ERR", "config.errorCode=INVALID_API_KEY", "config.fps=9");
        runJobs();
        TestHost.waitFor("the request", () -> count("/api/getClientConfigs") == 1, 5000);
        // Gives any late store time to happen, so the checks below would catch it.
        TestHost.stay(300);
        // The fps stays at 3 rather than 9, and the request stamp stays 0.
        assertEquals(3, AccountStore.getFps());
        assertEquals(0, AccountStore.getLastConfigsRequestStamp());
    }

    @Test
    public void theIconIsUploadedWhenTheServerAsks() throws Exception {
        // A 48x48 red bitmap is set as the application icon through the package manager shadow, so
        // the upload has real pixels to encode.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new BitmapDrawable(app.getResources(), icon));
        server.write("config.needToUploadAppIcon=true");
        runJobs();
        // The config answer with needToUploadAppIcon leaves an UPLOAD_ICON job pending, which the
        // second runJobs executes.
        TestHost.waitFor("the icon job", () -> pendingActions().contains("UPLOAD_ICON"), 5000);
        runJobs();
        TestHost.waitFor("the icon", () -> server.report().getJSONArray("icons").length() == 1, 5000);
        assertTrue(server.report().getJSONArray("icons").getJSONObject(0).getBoolean("png"));
    }

    @Test
    public void flushUploadsMetaThenFramesAndDeletesTheStream() throws Exception {
        recordAndFlush();
        String stream = pendingStream();
        runJobs();
        // The stream's folder vanishing marks that the upload job is done with it.
        TestHost.waitFor("the stream deleted", () -> !new File(StreamRecorder.getStreamFolder(stream)).exists(), 5000);

        JSONObject streams = server.report().getJSONObject("streams");
        // the StreamName header names every stream of the request
        JSONObject received = streams.getJSONObject(streams.keys().next());
        // The stub keys received streams by that header, so the first key contains the flushed
        // stream's tag.
        assertTrue(streams.keys().next().contains(stream));
        assertTrue(received.getJSONArray("events").length() > 0);
        assertTrue(received.getJSONArray("frames").length() > 0);
        JSONArray requests = requests();
        // Index 0 is the config request made by recordAndFlush; the meta upload must precede the
        // frames upload.
        assertEquals("/api/uploadSessionV2", requests.getString(1));
        assertEquals("/api/uploadVideo", requests.getString(2));
    }

    /**
     * Throws IndexOutOfBoundsException, failing the test, when no stream exists on disk.
     */
    private String pendingStream() throws Exception {
        List<TimedTag> streams = StreamFileUtils.listStreams();
        return streams.get(0).getTag();
    }

    @Test
    public void failedUploadsAreTriedFiveTimesAndKeepTheFiles() throws Exception {
        // The stub fails five uploads; exactly five tries must reach it, and the stream folder
        // must survive them.
        server.write(SETTINGS[0], SETTINGS[1], "upload.failures=5");
        recordAndFlush();
        String stream = pendingStream();
        runJobs();
        TestHost.waitFor("five tries", () -> count("/api/uploadSessionV2") == 5, 5000);
        // Waits a little longer so that a sixth try would show up in the count.
        TestHost.stay(300);
        assertEquals(5, count("/api/uploadSessionV2"));
        assertTrue(new File(StreamRecorder.getStreamFolder(stream)).exists());
    }

    @Test
    public void refusedVideoDropsTheFramesAfterTheMeta() throws Exception {
        // With canUploadVideo=false, one meta upload is made, no video request follows, and the
        // stream is still deleted.
        server.write(SETTINGS[0], SETTINGS[1], "upload.canUploadVideo=false");
        recordAndFlush();
        String stream = pendingStream();
        runJobs();
        TestHost.waitFor("the stream deleted", () -> !new File(StreamRecorder.getStreamFolder(stream)).exists(), 5000);
        assertEquals(1, count("/api/uploadSessionV2"));
        assertEquals(0, count("/api/uploadVideo"));
    }

    @Test
    public void wifiOnlySendsNothingOffWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity shadow reports the active network as cellular only.
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        recordAndFlush();
        // With the default sending method, a flush off Wi-Fi still schedules UPLOAD_SESSION;
        // runJobs consumes that job so the last check starts without one.
        assertTrue(pendingActions().contains("UPLOAD_SESSION"));
        runJobs();

        // setWifiOnly is stored as SendingMethod.WIFI_ONLY, after which a flush on cellular
        // schedules no upload.
        api.setWifiOnly(true);
        assertEquals(SendingMethod.WIFI_ONLY, AccountStore.getSendingMethod());
        api.flush();
        assertFalse(pendingActions().contains("UPLOAD_SESSION"));
    }

    @Test
    public void aResumeStopsTheUploadBetweenTries() throws Exception {
        server.write(SETTINGS[0], SETTINGS[1], "upload.failures=5");
        recordAndFlush();
        // With the continue flag cleared before the jobs run, not even a first upload request
        // reaches the stub; TestHost.reset sets the flag back to true.
        ApiService.setShouldContinue(false);
        runJobs();
        TestHost.stay(500);
        assertEquals(0, count("/api/uploadSessionV2"));
    }

    @Test
    public void oldStreamsAreRemovedBeforeUpload() throws Exception {
        recordAndFlush();
        // A stream folder named 1000 is dated eight days back (8 × 24 × 3600 × 1000 = 691,200,000
        // ms); the upload job must remove it without sending it.
        File old = new File(StreamRecorder.getStreamFolder("1000"));
        old.mkdirs();
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        runJobs();
        TestHost.waitFor("the old stream removed", () -> !old.exists(), 5000);
        assertFalse(server.report().getJSONObject("streams").has("1000"));
    }

    @Test
    public void aCrashIsWrittenUploadedAndPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<Throwable>();
        // Set before install(), so this is the handler that the SDK's handler must pass the crash
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        ExceptionHandlerService.install();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        RuntimeException crash = new RuntimeException("boom");

        // The crash is delivered on the test thread, and the checks follow without waiting, so the
        // CRASH event and the upload job must exist once this returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        JSONObject event = TestHost.events("CRASH").get(0).getJSONObject("values");
        assertEquals("boom", event.getString("message"));
        // The event carries the same token that ExceptionHandlerService exposes.
        assertEquals(ExceptionHandlerService.getToken(), event.getString("token"));
        assertTrue(pendingActions().contains("UPLOAD_SESSION"));
        assertEquals(crash, passedOn.get(0));
    }
}
