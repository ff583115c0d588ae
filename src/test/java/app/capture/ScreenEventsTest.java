/*
 * Checks the SCREEN events the SDK writes as screens change, read back through TestHost.events and
 * filtered by class name prefix. Small test classes stand in for app classes by their method and
 * field names: HostActivity returns a Manager whose getFragments gives the shared FRAGMENTS list,
 * and the others carry fields such as mNavController, mContainer, mCurItem and mView. Some events
 * arrive after the call that causes them, so waitForScreen polls until enough have come. FRAGMENTS
 * is static, so setUp empties it before each test, and tearDown clears the window manager property
 * the dialog test sets.
 */
package app.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.example.ExampleActivity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Screen changes as SCREEN events: the resumed activity, what the fragment manager shows
 * (Navigation destination, ViewPager page, visible fragment), an open drawer, a dialog, a popup
 * menu and the screen under it again, ignored screens and names the app gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenEventsTest {

    private RecorderApi api;

    @Before
    public void setUp() {
        TestHost.initSdk();
        api = SessionManager.getApi();
        HostActivity.FRAGMENTS.clear();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.endRecorderWork();
        System.clearProperty("robolectric.windowManager.useRequestedSize");
    }

    /** An app activity with a support fragment manager (the SDK reads these names by reflection). */
    public static class HostActivity extends Activity {
        /**
         * Copy-on-write, so the list can be iterated while a test adds to it.
         */
        static final List<Object> FRAGMENTS = new CopyOnWriteArrayList<Object>();

        public Manager getSupportFragmentManager() {
            // A new Manager on each call; every one returns the same FRAGMENTS.
            return new Manager();
        }
    }

    public static class Manager {
        public List<Object> getFragments() {
            return HostActivity.FRAGMENTS;
        }
    }

    static class Destination {
        /**
         * The navigation test expects the screen's class name to end with HomeFragment and its
         * title to be the label Home.
         */
        String mClassName = "app.example.HomeFragment";
        int mId = 3;
        String mLabel = "Home";
    }

    static class NavController {
        public Destination getCurrentDestination() {
            return new Destination();
        }
    }

    static class NavHostFragment {
        /**
         * Its controller always reports the same HomeFragment destination.
         */
        NavController mNavController = new NavController();
    }

    static class HomeFragment {
    }

    static class Item {
        int position;
        Object object;

        Item(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    static class Pager {
        /**
         * mCurItem 1 picks the item at position 1, a SecondPage, which the pager test expects as
         * the screen.
         */
        int mCurItem = 1;
        List<Item> mItems = Arrays.asList(new Item(0, new Object()), new Item(1, new SecondPage()));
    }

    static class PagerFragment {
        Pager mContainer = new Pager();
    }

    static class SecondPage {
    }

    static class ListFragment {
        boolean visible;
        /**
         * isVisible returns visible, false unless a test sets it; mView carries an animation in
         * one test.
         */
        View mView;

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * A subclass, so its class name differs from ListFragment while visibility works the same.
     */
    static class DetailsFragment extends ListFragment {
    }

    private static List<JSONObject> screens() throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject event : TestHost.events("SCREEN")) {
            result.add(event.getJSONObject("values"));
        }
        return result;
    }

    private static List<JSONObject> screens(String className) throws Exception {
        // Prefix match, so names such as AlertDialog_ and Popup_ match whatever follows them.
        return screens().stream().filter(s -> s.optString("className").startsWith(className)).collect(Collectors.toList());
    }

    /** The last of the screens named so, once there are that many. */
    private static JSONObject waitForScreen(String className, int times) throws Exception {
        // Polls for up to 8 s until the given number of matching screens has been written.
        TestHost.waitFor(className, () -> screens(className).size() >= times, 8000);
        List<JSONObject> found = screens(className);
        return found.get(found.size() - 1);
    }

    private static int frames() {
        return StreamRecorder.getRecordingCount();
    }

    @Test
    public void aResumedActivityIsAScreen() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();

        // The activity screen is expected right after setup, with no wait.
        JSONObject screen = screens().get(0);
        assertEquals("ExampleActivity", screen.getString("className"));
        assertEquals("app.example.ExampleActivity", screen.getString("title"));
        assertEquals("ACTIVITY", screen.getString("type"));
        assertFalse(screen.getBoolean("manual"));
    }

    @Test
    public void ignoredActivitiesAndDestinationsAreNotScreens() throws Exception {
        // The activity, the destination's class and the nav host are all ignored.
        api.ignoreScreens(HostActivity.class, HomeFragment.class, NavHostFragment.class);
        HostActivity.FRAGMENTS.add(new NavHostFragment());
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Called directly with an empty list; still no screen may be written.
        DeviceScreenObserver.onViewsCollected(activity, new ArrayList());

        assertTrue(screens().isEmpty());
    }

    @Test
    public void fragmentsThatAreAllHiddenAreNoScreen() throws Exception {
        // A fragment left with visible false is the only one listed, so no fragment screen is
        // written.
        HostActivity.FRAGMENTS.add(new ListFragment());
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        DeviceScreenObserver.onViewsCollected(activity, new ArrayList());

        assertTrue(screens("ListFragment").isEmpty());
    }

    @Test
    public void aNavigationDestinationIsAScreen() throws Exception {
        HostActivity.FRAGMENTS.add(new NavHostFragment());
        Robolectric.buildActivity(HostActivity.class).setup();

        JSONObject screen = waitForScreen("HomeFragment", 1);
        // The destination's label becomes the screen's title.
        assertEquals("Home", screen.getString("title"));
        assertEquals("FRAGMENT", screen.getString("type"));
    }

    @Test
    public void theCurrentViewPagerPageIsAScreen() throws Exception {
        HostActivity.FRAGMENTS.add(new PagerFragment());
        Robolectric.buildActivity(HostActivity.class).setup();

        assertEquals("FRAGMENT", waitForScreen("SecondPage", 1).getString("type"));
    }

    @Test
    public void theFirstVisibleFragmentIsAScreenAndItsAnimationHoldsFramesBack() throws Exception {
        DetailsFragment details = new DetailsFragment();
        // details is visible and listed first; entering, listed last, is not visible but
        // animating.
        details.visible = true;
        // The top (last) fragment comes in with a 5 s animation.
        ListFragment entering = new ListFragment();
        entering.mView = new View(RuntimeEnvironment.getApplication());
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(5000);
        entering.mView.setAnimation(animation);
        HostActivity.FRAGMENTS.addAll(Arrays.asList(details, entering));
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        waitForScreen("DetailsFragment", 1);
        int stored = frames();
        // The red background would change the next frame, yet no frame may be stored for 1.5 s
        // while the 5 s animation runs; one must follow later.
        activity.getWindow().getDecorView().setBackgroundColor(Color.RED);
        TestHost.stay(1500);
        assertEquals(stored, frames());
        TestHost.waitFor("a frame after the animation", () -> frames() > stored, 8000);
    }

    @Test
    public void anOpenDrawerIsAScreen() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The real DrawerLayout, an AAR on the test class path only, reached by name as the SDK does.
        Class<?> drawerClass = Class.forName("androidx.drawerlayout.widget.DrawerLayout");
        ViewGroup drawer = (ViewGroup) drawerClass.getConstructor(Context.class).newInstance(activity);
        drawer.addView(new View(activity));
        // The second child, with START gravity, becomes the drawer.
        drawer.addView(new View(activity), (ViewGroup.LayoutParams) Class.forName(drawerClass.getName() + "$LayoutParams")
                .getConstructor(int.class, int.class, int.class).newInstance(MATCH_PARENT, MATCH_PARENT, Gravity.START));
        activity.setContentView(drawer);
        // Opens without animation, so the drawer is open at once.
        drawerClass.getMethod("openDrawer", int.class, boolean.class).invoke(drawer, Gravity.START, false);

        assertEquals("DRAWER_LAYOUT", waitForScreen("DrawerLayout", 1).getString("type"));
    }

    @Test
    public void aDialogIsAModalScreenTitledByItsFirstText() throws Exception {
        // As on a device, a window of its own size is placed by its gravity (a dialog: centred).
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        // Dialog and popup screens are expected only with popup tracking on.
        DeviceScreenObserver.setPopupTrackingEnabled(true);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        new AlertDialog.Builder(activity).setTitle("Delete?").setMessage("For good").show();

        JSONObject screen = waitForScreen("AlertDialog_", 1);
        // The dialog's first text, its title, becomes the screen's title.
        assertEquals("Delete?", screen.getString("title"));
        assertEquals("MODAL", screen.getString("type"));
    }

    @Test
    public void aPopupMenuIsAMenuScreenAndItsParentComesBackWhenItCloses() throws Exception {
        DeviceScreenObserver.setPopupTrackingEnabled(true);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Opens off the window's left edge (windows at the edge are not taken for popups).
        PopupMenu menu = new PopupMenu(activity, activity.button, Gravity.END);
        menu.getMenu().add("Copy");
        menu.getMenu().add("Paste");
        menu.show();

        JSONObject screen = waitForScreen("Popup_", 1);
        assertEquals("PopupMenu", screen.getString("title"));
        assertEquals("MENU", screen.getString("type"));

        menu.dismiss();
        // After dismissing, the activity is expected again as a second ExampleActivity screen.
        assertEquals("ACTIVITY", waitForScreen("ExampleActivity", 2).getString("type"));
    }

    @Test
    public void namedScreensAreManualAndANameGivenBeforeTheSessionWaitsForIt() throws Exception {
        // Named before any activity is shown; expected to follow the activity screen instead of
        // preceding it.
        api.setScreenName("Welcome");
        Robolectric.buildActivity(ExampleActivity.class).setup();
        api.setScreenName("Checkout");

        List<JSONObject> screens = screens();
        // Three events: the activity, then Welcome, then Checkout with type ACTIVITY and manual
        // true.
        assertEquals(3, screens.size());
        assertEquals("ExampleActivity", screens.get(0).getString("className"));
        assertEquals("Welcome", screens.get(1).getString("className"));
        JSONObject checkout = screens.get(2);
        assertEquals("Checkout", checkout.getString("title"));
        assertEquals("ACTIVITY", checkout.getString("type"));
        assertTrue(checkout.getBoolean("manual"));
    }
}
