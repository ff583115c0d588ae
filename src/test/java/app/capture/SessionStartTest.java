/*
 * Checks the recording side of the SDK under Robolectric: initSdk schedules the config job and
 * installs the crash handler, and an activity's resume starts a session whose frames and events
 * land in stream files. The tests also cover how pause, resume, the session limit, the background,
 * manual start and the session API change that. Each test builds ExampleActivity and then lets
 * real time pass with TestHost.stay or waitFor, which also idle the main looper, because capture
 * runs on SDK threads. Frames are counted through StreamRecorder's recording count, and events are
 * read back from the streams' meta files.
 */
package app.capture;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start and the recording: initSdk, the session an activity's resume starts, its frames, the
 * session API, the background and the return.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    private Application app;
    private RecorderApi api;

    @Before
    public void setUp() {
        app = TestHost.initSdk();
        api = SessionManager.getApi();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.endRecorderWork();
        // Restores SDK_INT after belowApi24TheImageSaveWorkerRecords lowers it to 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Frames stored so far by the recorder; tests compare this count before and after a change.
     */
    private static int frames() {
        return StreamRecorder.getRecordingCount();
    }

    @Test
    public void initSdkStartsTheSdkAndAResumeRecordsFrames() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // initSdk alone, before any activity, leaves REQUEST_CONFIGS as the first pending job.
        assertEquals("REQUEST_CONFIGS", jobs.getAllPendingJobs().get(0).getExtras().getString("ACTION"));
        // A prefix match, so that classes nested in ExceptionHandlerService also count as its
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(ExceptionHandlerService.class.getName()));

        Robolectric.buildActivity(ExampleActivity.class).setup();
        // The wait ends once the current session's images file is longer than 12 bytes, allowing
        // up to 8 s for the first capture.
        TestHost.waitFor("a frame", () -> new File(StreamRecorder.getStreamImagesPath(api.getSessionId())).length() > 12, 8000);

        assertFalse(StreamFileUtils.listStreams().isEmpty());
        assertFalse(TestHost.events("SCREEN_FRAME").isEmpty());
        assertFalse(TestHost.events("ACTIVITY_SESSION").isEmpty());
        assertTrue(SessionManager.isSessionActive());
        assertTrue(api.isRecording());
    }

    @Test
    public void anUnchangedFrameIsStoredOnceAndAChangeIsStored() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitForStillScreen();
        int stored = frames();
        // Once the screen is still, a further second must add no frame, so an unchanged screen is
        // not stored again.
        TestHost.stay(1000);
        assertEquals(stored, frames());

        // The new colour makes the next capture differ from the stored one.
        activity.button.setBackgroundColor(Color.RED);
        // Past its first 3 s without a SurfaceView, the recorder captures at most every 3 s.
        TestHost.waitFor("a new frame", () -> frames() > stored, 5000);
    }

    /**
     * Waits for a first frame, then polls every 700 ms plus waitFor's 100 ms until two successive
     * reads of the count are equal; for example, counts 3, 4, 4 end the wait on the third poll.
     * The one-element array lets the lambda keep the last count.
     */
    private static void waitForStillScreen() throws Exception {
        TestHost.waitFor("a frame", () -> frames() > 0, 5000);
        int[] last = {-1};
        TestHost.waitFor("a still screen", () -> {
            boolean still = last[0] == frames();
            last[0] = frames();
            TestHost.stay(700);
            return still;
        }, 8000);
    }

    @Test
    public void pastTheSessionLimitNoFrameIsStoredAndOneSkipEventIs() throws Exception {
        // Under a maximum duration of 1, the resume must store no frame and create no images file,
        // yet write exactly one SKIP_SCREEN_CAPTURE event within 1.5 s.
        api.setMaxDuration(1);
        api.sendCustomEvent("BEFORE", "stored", "bytes");
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestHost.stay(1500);

        assertEquals(0, frames());
        assertFalse(new File(StreamRecorder.getStreamImagesPath(api.getSessionId())).exists());
        assertEquals(1, TestHost.events("SKIP_SCREEN_CAPTURE").size());
    }

    @Test
    public void pauseStopsFramesAndResumeStartsThemAgain() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitForStillScreen();
        api.pauseRecording();
        assertFalse(api.isRecording());
        // The 300 ms let a capture already under way finish before the count is taken, so it is
        // not mistaken for a new frame.
        TestHost.stay(300);
        int stored = frames();
        activity.button.setBackgroundColor(Color.BLUE);
        // A dialog shown and dismissed has window callbacks installed, which force no capture now.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Sure?").show();
        TestHost.stay(1000);
        dialog.dismiss();
        TestHost.stay(1000);
        assertEquals(stored, frames());

        // resumeRecording alone must bring frames back, since the blue button still differs from
        // the last stored frame.
        api.resumeRecording();
        assertTrue(api.isRecording());
        TestHost.waitFor("a frame after resume", () -> frames() > stored, 3000);
    }

    @Test
    public void theRecorderPausedKeepsStillAndResumedLoopsAgain() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitForStillScreen();
        ScreenRecorderProxy recorder = SessionManager.getInstance().getRecorder();
        // Pauses the recorder itself rather than going through the API; 3.5 s exceeds the 3 s
        // capture interval noted above, so a running loop would have stored the blue button.
        recorder.pause();
        TestHost.stay(300);
        int stored = frames();
        activity.button.setBackgroundColor(Color.BLUE);
        TestHost.stay(3500);
        assertEquals(stored, frames());

        recorder.resume();
        TestHost.waitFor("a frame after resume", () -> frames() > stored, 5000);
        // A second change after the resume shows the loop keeps running, not just a single capture
        // on resume.
        activity.button.setBackgroundColor(Color.RED);
        TestHost.waitFor("the next frame", () -> frames() > stored + 1, 5000);
    }

    @Test
    public void backgroundUploadsAndALateReturnStartsANewSession() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        TestHost.waitFor("a frame", () -> frames() > 0, 5000);
        String first = api.getSessionId();
        // The first session's id and a background event count of one are kept for comparison after
        // the return.
        BackgroundEvents.incrementEventCount();

        // Within 2.5 s in the background, one ON_TRIM_MEMORY event is written, recording stops and
        // an UPLOAD_SESSION job is scheduled.
        controller.pause().stop();
        TestHost.stay(2500);
        assertEquals(1, TestHost.events("ON_TRIM_MEMORY").size());
        assertFalse(api.isRecording());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(j -> "UPLOAD_SESSION".equals(j.getExtras().getString("ACTION"))));

        TestHost.stay(1000);
        // Returning after a further second must count as a late return: a new session id, a
        // background count of 0 and recording running again.
        controller.start().resume();
        assertNotEquals(first, api.getSessionId());
        assertEquals(0, BackgroundEvents.getEventCount());
        assertTrue(api.isRecording());
    }

    @Test
    public void belowApi24TheImageSaveWorkerRecords() throws Exception {
        // With SDK_INT forced to 23, the recorder proxy's private recorder field must hold an
        // ImageSaveWorker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestHost.waitFor("a frame", () -> frames() > 0, 8000);
        assertTrue(ReflectionHelpers.getField(SessionManager.getInstance().getRecorder(), "recorder") instanceof ImageSaveWorker);
    }

    @Test
    public void aManualStartSetsTheResumedActivitysSessionGoing() throws Exception {
        api.setAutoStart(false);
        // With auto start off, the activity resumes first and startSession then picks it up:
        // exactly one ACTIVITY_SESSION, and the first SCREEN event names ExampleActivity.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        api.startSession();

        assertEquals(1, TestHost.events("ACTIVITY_SESSION").size());
        assertEquals("ExampleActivity", TestHost.events("SCREEN").get(0).getJSONObject("values").getString("className"));
        api.sendCustomEvent("AFTER", "key", "value");
        // Events sent after the start are tied to the activity through an activityId field.
        assertTrue(TestHost.events("AFTER").get(0).has("activityId"));
        // Tap capture is in place once the window's callback is a TouchWindowCallback.
        TestHost.waitFor("the window callback for taps", () -> activity.getWindow().getCallback() instanceof TouchWindowCallback, 3000);
    }

    @Test
    public void aManualSessionStartedBeforeTheFirstResumeKeepsRecording() throws Exception {
        api.setAutoStart(false);
        // startSession before any resume: the first resume must keep that session recording, and
        // exactly one MANUAL_SESSION_RECORDING event is written.
        api.startSession();
        Robolectric.buildActivity(ExampleActivity.class).setup();

        assertTrue(api.isRecording());
        assertTrue(SessionManager.isSessionActive());
        TestHost.waitFor("a frame", () -> frames() > 0, 5000);
        assertEquals(1, TestHost.events("MANUAL_SESSION_RECORDING").size());
    }

    @Test
    public void withoutAProjectKeyOnlyTheExplicitCallsRecord() throws Exception {
        // With an empty project key, a resume alone records nothing for a second, while
        // startSession, pauseRecording and resumeRecording still take effect.
        api.setProjectKey("");
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestHost.stay(1000);
        assertFalse(api.isRecording());
        assertEquals(0, frames());

        api.startSession();
        assertTrue(api.isRecording());
        TestHost.waitFor("a frame", () -> frames() > 0, 5000);
        api.pauseRecording();
        api.resumeRecording();
        assertTrue(api.isRecording());
    }

    @Test
    public void sessionApiStartsEndsAndResetsStreams() throws Exception {
        api.setAutoStart(false);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // With auto start off, a resumed activity does not record until startSession.
        assertFalse(api.isRecording());

        api.startSession();
        assertTrue(api.isRecording());
        String session = api.getSessionId();
        api.restartSession();
        assertNotEquals(session, api.getSessionId());
        api.stopRecording();
        assertFalse(api.isRecording());
        api.resetSession();
        api.endSession();
        assertFalse(SessionManager.isSessionActive());
        // The match runs on each event's whole JSON text, so START anywhere in it counts; the
        // session calls above must yield exactly 2 such events.
        assertEquals(2, TestHost.events("MANUAL_SESSION_RECORDING").stream().filter(e -> e.toString().contains("START")).count());
    }
}
