package app.capture;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestHost.initSdk();
    }

    @Test
    public void resumeStartsSessionAndRecordsFrames() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestHost.waitFor("a frame", () -> StreamRecorder.getRecordingCount() > 0, 5000);

        assertFalse(StreamFileUtils.listStreams().isEmpty());
        String stream = StreamRecorder.getCurrentStream();
        assertTrue(new File(StreamRecorder.getStreamImagesPath(stream)).length() > 12);
        assertEquals(1, TestHost.events("SCREEN_FRAME").size() >= 1 ? 1 : 0);
        assertTrue(SessionManager.isSessionActive());
        assertTrue(SessionManager.getApi().isRecording());
    }
}
