/*
 * Robolectric tests that drive the SDK as an app or the system would: through RecorderApi calls,
 * battery and connectivity broadcasts, inserts into a fake media store, and BackgroundEvents. They
 * then read the written events back by type through TestHost.events. Each test starts from
 * TestHost.initSdk and ends recorder work in tearDown. Broadcasts and content changes are handled
 * asynchronously, so the tests wait with TestHost.stay or poll with TestHost.waitFor before
 * asserting.
 */
package app.capture;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

import app.example.ExampleActivity;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.userattributes.Attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Custom, system and background events, sent the way the app or Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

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
    }

    /**
     * Fails unless exactly one event of this type was written, with the type as the failure
     * message, and returns that event's values object.
     */
    private static JSONObject values(String type) throws Exception {
        List<JSONObject> events = TestHost.events(type);
        assertEquals(type, 1, events.size());
        return events.get(0).getJSONObject("values");
    }

    @Test
    public void theEventApiWritesOneEventACall() throws Exception {
        // Each call below writes one event, which is read back by its type: the custom names, or
        // fixed types such as USER_EVENT and TAGS.
        api.sendCustomEvent("PURCHASE", "sku", "basic");
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("plan", "pro");
        api.sendEventWithProps("UPGRADE", props);
        api.sendUserEvent("signup", "source", "ad");
        api.setUserAttributes(new Attribute("age", "42"));
        api.setTags("beta", "eu");
        api.logObjectStateAt("cart", "full", 1500L);

        assertEquals("basic", values("PURCHASE").getString("sku"));
        assertEquals("pro", values("UPGRADE").getString("plan"));
        assertEquals("ad", values("USER_EVENT").getString("source"));
        assertEquals("42", values("USER_ATTRIBUTES").getString("age"));
        // Tags given as separate arguments are joined with a comma and no space.
        assertEquals("beta,eu", values("TAGS").getString("tags"));
        JSONObject state = values("OBJECT_STATE");
        assertEquals("cart", state.getString("object"));
        // The long time passed to logObjectStateAt comes back as the string "1500".
        assertEquals("1500", state.getString("at"));
    }

    /**
     * Builds a battery intent with only the level and scale extras, the two values the level is
     * computed from.
     */
    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale);
    }

    @Test
    public void theBatteryLevelIsAskedOnceWhenASessionStarts() throws Exception {
        // Sent sticky so it is still there to be read when the activity starts. Level 45 of scale
        // 50 gives 45 * 100 / 50 = 90.
        app.sendStickyBroadcast(battery(45, 50));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestHost.stay(200);
        assertEquals("90", values("BATTERY_STATUS").getString("level"));

        // A later broadcast of 10 of 50, which would be 20, adds no event, because the level is
        // read once per session.
        app.sendBroadcast(battery(10, 50));
        TestHost.stay(200);
        assertEquals(1, TestHost.events("BATTERY_STATUS").size());
    }

    @Test
    public void badBatteryExtrasGiveMinusOne() throws Exception {
        // A scale of 0 cannot be divided by, and the level is reported as -1 instead.
        app.sendStickyBroadcast(battery(45, 0));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestHost.stay(200);
        assertEquals("-1", values("BATTERY_STATUS").getString("level"));
    }

    @Test
    public void aNetworkChangeWritesTheNetworkTypeOnlyWithAnActivity() throws Exception {
        // Before any activity exists, a connectivity change writes nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.stay(200);
        assertTrue(TestHost.events("USERX_NETWORK_TYPE").isEmpty());

        Robolectric.buildActivity(ExampleActivity.class).setup();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected Wi-Fi network and sets its type name directly, because that name is
        // what the event's value is checked against.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.stay(200);
        assertEquals("WIFI", values("USERX_NETWORK_TYPE").getString("value"));
    }

    /**
     * The device's media store, holding the images the host inserts.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order, so the row added n-th is reached through the URI
         * ending in n.
         */
        private final MatrixCursor images = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor one = new MatrixCursor(images.getColumnNames());
            // The last path segment is a 1-based row number: a URI ending in /2 moves the cursor
            // to position 1.
            images.moveToPosition(Integer.parseInt(uri.getLastPathSegment()) - 1);
            one.addRow(new Object[]{images.getString(0), images.getString(1)});
            return one;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            images.addRow(new Object[]{values.getAsString(MediaStore.Images.Media.DISPLAY_NAME), values.getAsString(MediaStore.Images.Media.DATA)});
            // The count after the insert is the new row's 1-based number, which matches the lookup
            // in query.
            Uri image = Uri.withAppendedPath(uri, String.valueOf(images.getCount()));
            // Tells registered observers of this URI that a new image arrived; the screenshot
            // watch reacts to this notification.
            getContext().getContentResolver().notifyChange(image, null);
            return image;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The insert goes through the content resolver, so it reaches whichever provider holds the
     * media store authority.
     */
    private void insertImage(String name, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATA, path);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void aNewScreenshotImageIsRecordedWhileResumed() throws Exception {
        // The provider is registered under MediaStore's authority before the activity starts, so
        // inserts and the SDK's queries both reach it.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Of these two inserts, only the one named and stored as a screenshot should produce an
        // event. The test waits up to 3000 ms for exactly one.
        insertImage("IMG_1.jpg", "/sdcard/DCIM/IMG_1.jpg");
        insertImage("Screenshot_2026.png", "/sdcard/Pictures/Screenshots/Screenshot_2026.png");
        TestHost.waitFor("the screenshot event", () -> TestHost.events("SCREENSHOT_TAKEN").size() == 1, 3000);

        // Once the activity is paused, a new screenshot adds nothing: after 300 ms the count is
        // still one.
        controller.pause();
        insertImage("Screenshot_2.png", "/sdcard/Pictures/Screenshots/Screenshot_2.png");
        TestHost.stay(300);
        assertEquals(1, TestHost.events("SCREENSHOT_TAKEN").size());
    }

    @Test
    public void manualVideoStopAndStartAreRecorded() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Stopping and then resuming the recording writes one event each, in call order, with the
        // action STOP and then START.
        api.stopRecording();
        api.resumeRecording();
        List<JSONObject> video = TestHost.events("MANUAL_VIDEO_RECORDING");
        assertEquals("STOP", video.get(0).getJSONObject("values").getString("action"));
        assertEquals("START", video.get(1).getJSONObject("values").getString("action"));
    }

    @Test
    public void backgroundEventsAreWrittenWithoutAnActivityAndStartSendingOnce() throws Exception {
        // Time is marked as synced first, because the test expects writing a background event to
        // schedule upload jobs.
        ScreenEventSender.onTimeSynced();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // No activity is started in this test, yet the event is still written.
        BackgroundEvents.writeBackgroundEvent(new ClientParamsRequest("PUSH_RECEIVED", "promo"));
        assertEquals("promo", values("PUSH_RECEIVED").getString("value"));
        // The first background event leads to two pending jobs.
        TestHost.waitFor("the upload", () -> jobs.getAllPendingJobs().size() == 2, 3000);

        // The jobs are cleared so the next checks see only what the second event schedules.
        jobs.cancelAll();
        BackgroundEvents.writeBackgroundEvent(new ClientParamsRequest("PUSH_OPENED", "promo"));
        TestHost.stay(300);
        assertEquals(1, TestHost.events("PUSH_OPENED").size());
        // The second event is written but schedules nothing, since sending starts only once. The
        // total count is 2.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertEquals(2, BackgroundEvents.getEventCount());
    }
}
