package app.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import pro.userx.SdkInitializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The time sync: TimerHelper asks the SNTP host, Clock then stamps with the server's time; a
 * reset, a failed sync and a reboot leave the device clock.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    private static final long HOUR = 3600000L;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        stored = TestHost.initSdk().getSharedPreferences("userx.timesync", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.endRecorderWork();
    }

    private static long skew() {
        return Clock.now() - Clock.wallClock();
    }

    @Test
    public void aSyncMovesTheClockAndTheEventStampsByTheServersOffset() throws Exception {
        try (TestHost.Stub sntp = new TestHost.Stub("SntpStub", String.valueOf(HOUR))) {
            SdkInitializer.setTimeServerHost("127.0.0.1:" + sntp.port);
            TimerHelper.syncTime(false);
            TestHost.waitFor("the sync", () -> stored.contains("cached_sntp_time"), 8000);
        }
        assertEquals(HOUR, skew(), 1000);

        SessionManager.getApi().sendCustomEvent("SYNCED", "key", "value");
        long stamp = TestHost.events("SYNCED").get(0).getLong("time");
        assertEquals(HOUR, stamp - Clock.wallClock(), 2000);
    }

    @Test
    public void aForcedSyncToAnUnreachableHostClearsTheSyncAndStillReleasesTheWait() throws Exception {
        long uptime = SystemClock.elapsedRealtime();
        // a sync stored before a reboot: its uptime is above the device's
        store(uptime + HOUR, Clock.wallClock() - uptime - HOUR);
        TestHost.set(Clock.class, "loaded", false);
        Clock.update();
        assertEquals(0, skew(), 1000);
        // the same sync in this boot, as an app restart finds it
        store(uptime, Clock.wallClock() - uptime);
        TestHost.set(Clock.class, "loaded", false);
        Clock.update();
        assertEquals(HOUR, skew(), 1000);

        CountDownLatch timeSynced = (CountDownLatch) TestHost.get(ScreenEventSender.class, "timeSynced");
        TimerHelper.syncTime(true); // the host of TestHost.initSdk answers nobody
        // the reset clears the store, then hands it to Clock
        TestHost.waitFor("the reset", () -> stored.getAll().isEmpty() && Math.abs(skew()) < 1000, 3000);
        TestHost.waitFor("the released wait", () -> timeSynced.getCount() == 0, 10000);
        assertEquals(0, skew(), 1000);
        assertTrue(stored.getAll().isEmpty());
    }

    private void store(long deviceUptime, long bootTime) {
        stored.edit().putLong("cached_device_uptime", deviceUptime).putLong("cached_boot_time", bootTime)
                .putLong("cached_sntp_time", bootTime + deviceUptime + HOUR).commit();
    }
}
