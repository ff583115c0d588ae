/*
 * Checks identity calls and settings of the public API against what the SDK stores and does: the
 * user id and its forced override, third-party ids kept as JSON, a device id that survives a fresh
 * store instance, the frame rate, Wi-Fi only uploads and touch tracking. Results are read from the
 * preferences file opened in setUp, from the job scheduler and from events collected through
 * TestHost. tearDown ends the recorder's work after each test.
 */
package app.capture;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;

import app.example.ExampleActivity;
import pro.userx.server.model.request.ThirdPartyId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The identity calls (user id, third-party ids, the external id) and settings that change what the
 * SDK does: the frame rate, Wi-Fi only uploads and touch tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderApiSettingsTest {

    private Application app;
    private RecorderApi api;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        app = TestHost.initSdk();
        api = SessionManager.getApi();
        // The preferences file where the SDK keeps ids; tests read keys from it directly.
        stored = app.getSharedPreferences("userx", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.endRecorderWork();
    }

    @Test
    public void aForcedUserIdHoldsUntilCleared() {
        api.setUserId("plain");
        assertEquals("plain", api.getUserId());
        api.setUserIdForce("forced");
        // While an id is forced, setUserId has no effect.
        api.setUserId("ignored");
        assertEquals("forced", api.getUserId());
        api.clearUserIdForce();
        // Clearing the force also leaves no id at all, not the earlier plain one.
        assertNull(api.getUserId());
        api.setUserId("again");
        // After clearing, a plain set is written again under USER_ID.
        assertEquals("again", stored.getString("USER_ID", null));
    }

    @Test
    public void thirdPartyIdsAreKeptAsJsonAndTheExternalIdIsMadeOnce() throws Exception {
        api.linkThirdParty(ThirdPartyId.APPSFLYER, "af-1");
        // Linking the same kind a second time replaces its value, so the JSON holds one entry.
        api.linkThirdParty(ThirdPartyId.APPSFLYER, "af-2");
        assertEquals("{\"APPSFLYER\":\"af-2\"}", stored.getString("THIRD_PARTY_IDS", null));
        assertEquals(Collections.singletonMap(ThirdPartyId.APPSFLYER, "af-2"), AccountStore.getThirdPartyIds());

        String id = SessionManager.getDeviceId();
        // 36 characters, the length of a UUID in its usual text form.
        assertEquals(36, id.length());
        TestHost.set(AccountStore.class, "instance", null); // as in the next run of the app
        AccountStore.getInstance(app);
        // The store rebuilt from preferences returns the same id, so the id is made once and then
        // read back.
        assertEquals(id, AccountStore.getExternalId());
    }

    @Test
    public void theAppsFrameRateWinsOverTheServers() {
        AbstractRecorder recorder = new ObserverRecorder();
        // 3 is what the recorder reports before the app sets a rate.
        assertEquals(3, recorder.getFrameRate());
        api.setFrameRate(5);
        // The recorder made before setFrameRate reports the new value, so it picks up a later
        // setting.
        assertEquals(5, recorder.getFrameRate());
    }

    @Test
    public void wifiOnlyHoldsTheUploadUntilWifi() {
        api.setWifiOnly(true);
        api.flush();
        // With Wi-Fi only on and no Wi-Fi transport on the active network, flush schedules no
        // upload job.
        assertFalse(uploadScheduled());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi, so the next flush is allowed to schedule the upload.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        api.flush();
        assertTrue(uploadScheduled());
    }

    private boolean uploadScheduled() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An upload is any pending job whose extras carry ACTION set to UPLOAD_SESSION.
        return jobs.getAllPendingJobs().stream().anyMatch(j -> "UPLOAD_SESSION".equals(j.getExtras().getString("ACTION")));
    }

    @Test
    public void withTouchTrackingOffATapIsWrittenWithoutItsPointAndTitle() throws Exception {
        api.setTouchTracking(false);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The SDK puts its touch callback on the window some time after setup; the wait polls for
        // it for up to 3 s, and events must go through it to be recorded.
        TestHost.waitFor("the touch hook", () -> activity.getWindow().getCallback() instanceof TouchWindowCallback, 3000);
        Window.Callback window = activity.getWindow().getCallback();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        TestHost.waitFor("the tap", () -> !TestHost.events("TOUCH").isEmpty(), 3000);

        JSONObject tap = TestHost.events("TOUCH").get(0).getJSONObject("values");
        assertEquals("TAP", tap.getString("gesture"));
        // With tracking off, the tap is still written but with an empty points array and no title
        // key.
        assertEquals(0, tap.getJSONArray("points").length());
        assertFalse(tap.has("title"));
    }
}
