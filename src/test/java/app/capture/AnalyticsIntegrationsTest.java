/*
 * Robolectric tests that start the SDK through TestHost and then check what reaches the stub
 * AdvertisingIdClient, Crashlytics and Tracker classes. The stubs' static flags are reset in
 * setUp, so each test starts from a known state, and recorder work is ended in tearDown. Requests
 * are read back from the pending JobScheduler jobs rather than from a network.
 */
package app.capture;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.example.HostJobs;
import pro.userx.SdkInitializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The integrations AnalyticsHelper finds by reflection: the advertising id in each request, the
 * console link in Crashlytics and one Google Analytics event; without them the SDK carries on.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsIntegrationsTest {

    private Application app;

    @Before
    public void setUp() {
        // These are set before initSdk, because the first config request is built during start-up
        // and the first test expects the ad id in it.
        AdvertisingIdClient.available = true;
        Crashlytics.started = false;
        Crashlytics.keys.clear();
        app = TestHost.initSdk();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.endRecorderWork();
    }

    @Test
    public void eachRequestCarriesTheAdvertisingIdWhileItsServiceIsAvailable() throws Exception {
        // The request scheduled during SDK start already holds the id that the stub service
        // reports.
        assertEquals("test-ad-id", configRequest().getString("gaid"));

        // Availability is switched off and a new request is built, because BaseApiRequest reads
        // the id only when it is constructed.
        AdvertisingIdClient.available = false;
        new ApiService(app).downloadConfigs();
        JSONObject request = configRequest();
        // The key is missing rather than empty, while the other fields, such as the API key, are
        // still sent.
        assertFalse(request.has("gaid"));
        assertEquals("test-key", request.getString("apiKey"));
    }

    /**
     * Scans the pending jobs for the one whose ACTION extra is REQUEST_CONFIGS and parses its
     * REQUEST extra as JSON. This is the same pair of extras that ApiJobService reads.
     */
    private JSONObject configRequest() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if ("REQUEST_CONFIGS".equals(job.getExtras().getString("ACTION"))) {
                return new JSONObject(job.getExtras().getString("REQUEST"));
            }
        }
        throw new AssertionError("no config request");
    }

    @Test
    public void aConfigWithCrashlyticsGivesItTheConsoleLinkOnceItIsStarted() throws Exception {
        // Before Crashlytics reports itself as started, initializing it sets no key.
        AnalyticsHelper.initCrashlytics();
        assertTrue(Crashlytics.keys.isEmpty());

        Crashlytics.start();
        // The stub server answers the config call with crashlyticsEnabled=true. Running the
        // pending jobs then sends the config request to it.
        try (TestHost.Stub server = new TestHost.Stub("StubServer", "config.crashlyticsEnabled=true")) {
            SessionManager.getApi().setServerUrl(server.url());
            HostJobs.runPending(app);
            // The reply is handled off the test thread, so the test polls for up to 5000 ms.
            TestHost.waitFor("the link", () -> !Crashlytics.keys.isEmpty(), 5000);
            String link = Crashlytics.keys.values().iterator().next();
            // Only the prefix is compared, which ends at "&t=", so the value after t is left
            // unchecked.
            assertTrue(link, link.startsWith(server.url() + "console/crash/details?externalId="
                    + SessionManager.getDeviceId() + "&t="));
        }
    }

    @Test
    public void googleAnalyticsGetsOneEventWithTheConsoleLink() {
        Tracker tracker = new Tracker();
        // The number passed in picks the custom dimension: 4 puts the link under the key
        // "dimension4" of the one event sent.
        AnalyticsHelper.initGoogleAnalytics(tracker, 4);
        assertEquals(1, tracker.sent.size());
        assertEquals(SdkInitializer.getServerUrl() + "console/videosessions/byDevice?externalId="
                + SessionManager.getDeviceId(), tracker.sent.get(0).get("dimension4"));

        AnalyticsHelper.initGoogleAnalytics(null, 4); // an app without a tracker: logged, not thrown
    }
}
