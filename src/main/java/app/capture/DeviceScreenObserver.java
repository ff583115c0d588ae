/*
 * Follows which screen the user is on: an activity, a navigation or pager fragment, an open
 * drawer, a dialog, a popup menu, or a manually named screen. Changes are reported to
 * ScreenEventSender through reportScreen. onActivityResumed sets the activity screen, and
 * onViewsCollected runs on each capture pass, checking dialogs and menus first, then drawers, then
 * fragments. All detectors share the static currentScreen; a modal or menu holder keeps the screen
 * beneath it as its background, which is restored when the overlay goes. isSameScreen sets each
 * new holder's replace-with-previous flag.
 */
package app.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.server.model.request.DeviceScreenType;

public abstract class DeviceScreenObserver {

    /**
     * Holds simple class names, not Class objects, so a class in another package with the same
     * simple name is ignored too.
     */
    private static final Set ignoredClasses = Collections.synchronizedSet(new HashSet());

    /**
     * The screen the detectors last set. Modal and menu holders, and manual screens made over
     * them, carry the screen beneath as getBackgroundScreen().
     */
    private static DeviceScreenHolder currentScreen = null;
    /**
     * System.currentTimeMillis time at which a popup window was first seen; cleared once a pass
     * finds one window or fewer.
     */
    private static AtomicLong lastPopupTime = null;
    /**
     * Used only to keep isIgnoredScreen from logging the same ignored class on consecutive checks.
     */
    private static String lastIgnoredScreen = null;

    /**
     * Dialog and menu detection stays off until setPopupTrackingEnabled(true); fragment and drawer
     * detection is on by default.
     */
    private static final AtomicBoolean popupTrackingEnabled = new AtomicBoolean(false);
    private static final AtomicBoolean fragmentTrackingEnabled = new AtomicBoolean(true);

    private static String heldScreenName = null;
    private static DisplaySize cachedDisplaySize = null;

    /**
     * The held name is cleared even when reportManualScreen drops it because the session is not
     * allowed or the name is empty.
     */
    public static void flushHeldScreen() {
        if (heldScreenName == null) {
            return;
        }

        UserXLog.logDebugTagged("DeviceScreenObserverService", "Registering holded screen: " + heldScreenName);
        reportManualScreen(heldScreenName);
        heldScreenName = null;
    }

    public static void onActivityResumed(Activity activity) {
        if (!SessionManager.isSessionAllowed()) {
            return;
        }

        // An ignored activity returns before currentScreen is touched, so the previous screen
        // stays current.
        if (isIgnoredScreen(activity.getClass().getSimpleName())) {
            return;
        }

        // The identifier is activity.toString() and there is no background screen. The holder is
        // reported even when it equals the current screen.
        currentScreen = new DeviceScreenHolder(
                activity.toString()
                , activity.getTitle() == null ? null : activity.getTitle().toString()
                , activity.getClass().getSimpleName()
                , DeviceScreenType.ACTIVITY
                , Clock.now()
        );
        reportScreen(currentScreen);
    }

    public static void onViewsCollected(Activity activity, List windowInfo) {
        if (!SessionManager.isSessionAllowed()) {
            return;
        }

        // Adds the activity's windows to the caller's windowInfo list. Dialog and menu detection
        // scans that whole list, while drawer detection uses only the fresh window list.
        List allWindows = ViewsUtils.getWindows(activity);
        windowInfo.addAll(allWindows);

        // Popup state and root are read before detectModal, which may replace currentScreen. A
        // popup that has since gone is reported as a new holder copied from that root.
        boolean wasPopupShowing = isPopupShowing();
        DeviceScreenHolder rootScreen = currentScreen == null ? null : currentScreen.getBackgroundScreen();

        if (popupTrackingEnabled.get()) {
            try {
                detectModal(windowInfo);
            } catch (Exception ignored) {
            }
        }

        boolean isPopupShowing = isPopupShowing();

        if (wasPopupShowing && !isPopupShowing && rootScreen != null) {
            currentScreen = new DeviceScreenHolder(
                    rootScreen.getIdentifier()
                    , rootScreen.getTitle()
                    , rootScreen.getClassName()
                    , rootScreen.getType()
                    , Clock.now()
            );
            reportScreen(currentScreen);
        } else if (!isPopupShowing) {
            // A visible drawer, whether newly reported or already current, ends the pass so
            // fragment detection cannot override it.
            if (fragmentTrackingEnabled.get() && detectDrawer(allWindows)) {
                return;
            }

            if (fragmentTrackingEnabled.get()) {
                detectNavigation();
            }
        }
    }

    public static void refreshDisplaySize(Context context) {
        cachedDisplaySize = DisplayUtils.getDisplaySize(context);
        UserXLog.logDebugTagged("DeviceScreenObserverService", "refresh DisplaySize, success: " + (cachedDisplaySize != null));
    }

    /**
     * Reports only when the identifier differs from the current one, so repeated passes over the
     * same fragment send nothing. screen must have a non-null identifier.
     */
    private static void setCurrentScreen(DeviceScreenHolder screen) {
        String currentId = currentScreen == null ? null : currentScreen.getIdentifier();

        if (!screen.getIdentifier().equals(currentId)) {
            screen.setReplaceWithPrevious(isSameScreen(currentScreen, screen));
            currentScreen = screen;
            reportScreen(screen);
        }
    }

    public static void holdScreenName(String name) {
        heldScreenName = name;
    }

    public static void setPopupTrackingEnabled(boolean enabled) {
        popupTrackingEnabled.set(enabled);
    }

    /**
     * null or no arguments clears the whole set; otherwise the names are added to those already
     * ignored.
     */
    public static void ignoreScreenClasses(Class... classes) {
        if (classes == null || classes.length == 0) {
            ignoredClasses.clear();
            return;
        }

        for (Class c : classes) {
            ignoredClasses.add(c.getSimpleName());
        }
    }

    /**
     * If either holder is null, the result is false.
     */
    private static boolean isSameScreen(DeviceScreenHolder oldScreen, DeviceScreenHolder newScreen) {
        if (oldScreen == null || newScreen == null) {
            return false;
        }

        boolean isTypeChanging = oldScreen.isManual() && !newScreen.isManual();

        // This test reduces to oldScreen.isManual(); in that case the result is whether the class
        // names match.
        if (isTypeChanging
                || !(oldScreen.isManual() != newScreen.isManual()
                || !oldScreen.isManual() && !newScreen.isManual())
        ) {
            return DisplayUtils.isEqual(oldScreen.getClassName(), newScreen.getClassName());
        }

        // Holders whose Clock.now() ticks lie at most 500 apart match when both or neither are
        // overlays; holders farther apart match when their class names match. Example: an activity
        // at 1000 then a modal at 1300 gives false, while two fragments at 1000 and 1200 give true
        // whatever their classes.
        long timeDiff = Math.abs(newScreen.getSystemTick() - oldScreen.getSystemTick());
        boolean isSameScreen = timeDiff <= 500;

        return isSameScreen
                ? isOverlayScreen(oldScreen) == isOverlayScreen(newScreen)
                : DisplayUtils.isEqual(oldScreen.getClassName(), newScreen.getClassName());
    }

    /**
     * Looks up the androidx DrawerLayout class reflectively and returns false when it is absent.
     * Returns true while a drawer is open, which makes onViewsCollected skip fragment detection.
     */
    private static boolean detectDrawer(List windowInfo) {
        if (windowInfo.isEmpty()) {
            return false;
        }

        // Only the first window's view tree is searched.
        WindowViewInfo info = (WindowViewInfo) windowInfo.get(0);
        Class drawerClass = ReflectUtil.findClass("androidx.drawerlayout.widget.DrawerLayout");

        if (drawerClass == null) {
            return false;
        }

        View drawerParent = ViewsUtils.findViewByType(info.getView(), drawerClass);

        if (drawerParent == null) {
            return false;
        }

        Object hasVisibleDrawer = ReflectUtil.invokeMethod(drawerParent, "hasVisibleDrawer");

        // A null result counts as no open drawer.
        if (hasVisibleDrawer == null || !(Boolean) hasVisibleDrawer) {
            return false;
        }

        String name = drawerClass.getSimpleName();
        // The identifier is the simple name plus the view id; for example, view id 7 gives
        // "DrawerLayout_7".
        String id = name + "_" + drawerParent.getId();
        DeviceScreenHolder drawerScreen;

        if (currentScreen == null) {
            drawerScreen = new DeviceScreenHolder(
                    id
                    , null
                    , name
                    , DeviceScreenType.DRAWER_LAYOUT
                    , Clock.now()
            );
        } else if (currentScreen.getIdentifier().equals(id)) {
            // The same drawer is already current, so true is returned without a second report.
            return true;
        } else {
            drawerScreen = new DeviceScreenHolder(
                    id
                    , null
                    , name
                    , DeviceScreenType.DRAWER_LAYOUT
                    , Clock.now()
            );

            drawerScreen.setReplaceWithPrevious(isSameScreen(currentScreen, drawerScreen));
        }

        currentScreen = drawerScreen;
        reportScreen(drawerScreen);
        return true;
    }

    /**
     * Picks one fragment from the manager's reflected fragment list, in this order: the nav
     * controller destination of the last fragment, then the current pager page in that fragment's
     * container, then the first visible fragment. The pick goes to setCurrentScreen.
     */
    private static void detectNavigation() {
        Object mFragmentManager = FragmentTracker.getFragmentManager();

        if (mFragmentManager == null) {
            return;
        }

        Object listObj = ReflectUtil.invokeMethod(mFragmentManager, "getFragments");

        if (!(listObj instanceof List)) {
            return;
        }

        List list = (List) listObj;

        if (list.isEmpty()) {
            return;
        }

        boolean isViewPagerDetected = false;
        // The last entry of getFragments() is treated as the top fragment.
        Object topFragment = list.get(list.size() - 1);

        Object mNavController = ReflectUtil.getFieldValue("mNavController", topFragment);

        if (mNavController != null) {
            Object mCurrentDestination = ReflectUtil.invokeMethod(mNavController, "getCurrentDestination");

            if (mCurrentDestination != null) {
                Object mClassNameObj = ReflectUtil.getFieldValue("mClassName", mCurrentDestination);
                if (mClassNameObj != null) {
                    String mClassName = (String) mClassNameObj;

                    // Keeps the part after the last dot, so "a.b.HomeFragment" becomes
                    // "HomeFragment".
                    if (mClassName.contains(".")) {
                        mClassName = mClassName.substring(mClassName.lastIndexOf('.') + 1);
                    }

                    // If the destination class is ignored, the pager and visible-fragment checks
                    // below still run.
                    if (!isIgnoredScreen(mClassName)) {
                        Object mDestinationId = ReflectUtil.getFieldValue("mId", mCurrentDestination);
                        Object mLabel = ReflectUtil.getFieldValue("mLabel", mCurrentDestination);

                        // Name and destination id are joined with no separator: HomeFragment with
                        // id 42 gives "NavHostFragment_HomeFragment42", and a null id adds
                        // nothing.
                        DeviceScreenHolder currentScreen = new DeviceScreenHolder(
                                "NavHostFragment_" + mClassName + (mDestinationId == null ? "" : (Integer) mDestinationId)
                                , mLabel != null ? (String) mLabel : null
                                , mClassName
                                , DeviceScreenType.FRAGMENT
                                , Clock.now()
                        );

                        setCurrentScreen(currentScreen);
                        return;
                    }
                }
            }
        }

        // A container with an mCurItem field is taken as a pager, and the fragment list order is
        // then not used.
        Object mViewPager = ReflectUtil.getFieldValue("mContainer", topFragment);

        if (mViewPager != null) {
            Object mCurItemObj = ReflectUtil.getFieldValue("mCurItem", mViewPager);

            if (mCurItemObj != null) {
                isViewPagerDetected = true;
                int mCurItem = ((Integer) mCurItemObj);

                Object mItemsObj = ReflectUtil.getFieldValue("mItems", mViewPager);

                // Without a page at the current position no fragment is reported
                topFragment = null;

                if (mItemsObj != null && mItemsObj instanceof List) {
                    List mItems = (List) mItemsObj;

                    for (Object item : mItems) {
                        Object position = ReflectUtil.getFieldValue("position", item);

                        // The page whose position equals mCurItem supplies the fragment through
                        // its object field.
                        if (position != null && mCurItem == ((Integer) position)) {
                            topFragment = ReflectUtil.getFieldValue("object", item);
                            break;
                        }
                    }
                }
            }
        }

        // The fallback takes the first visible fragment in list order, not the last; with none
        // visible, no fragment is reported.
        if (!isViewPagerDetected && list.size() > 0) {
            topFragment = null;
            for (Object item : list) {
                Object isVisible = ReflectUtil.invokeMethod(item, "isVisible");

                if (isVisible != null && (Boolean) isVisible) {
                    topFragment = item;
                    break;
                }
            }
        }

        // Ignored classes are dropped here, after selection, so no other fragment is tried in
        // their place.
        if (topFragment != null && !isIgnoredScreen(topFragment.getClass().getSimpleName())) {
            DeviceScreenHolder currentScreen = new DeviceScreenHolder(
                    topFragment.toString()
                    , null
                    , topFragment.getClass().getSimpleName()
                    , DeviceScreenType.FRAGMENT
                    , Clock.now()
            );

            setCurrentScreen(currentScreen);
        }
    }

    /**
     * Only the class name, title, type and manual flag are forwarded; the identifier and
     * replace-with-previous flag stay in the holder.
     */
    private static void reportScreen(DeviceScreenHolder screen) {
        UserXLog.logDebugTagged("DeviceScreenObserverService", "screen changed: " + screen.toString());
        ScreenEventSender.onScreenChanged(
                screen.getClassName()
                , screen.getTitle()
                , screen.getType()
                , screen.isManual()
        );
    }

    /**
     * With two or more windows, looks for a popup or dialog and makes it current. With one window
     * or none, the overlay is treated as gone.
     */
    private static void detectModal(List windowInfo) {
        String modalTitle = null;
        DeviceScreenType screenType = null;
        AtomicInteger textHash = null;

        // MENU OR DIALOG DETECTION
        if (windowInfo.size() > 1) {
            for (Object info : windowInfo) {
                WindowViewInfo windowViewInfo = (WindowViewInfo) info;
                Rect bounds = windowViewInfo.getBounds();

                // Windows at or beyond the left or top edge are skipped, so only inset windows are
                // examined.
                if (bounds.left <= 0 || bounds.top <= 0) {
                    continue;
                }

                View windowView = windowViewInfo.getView();

                // A popup window ends the scan whether or not it is reported; it becomes a MENU
                // only once isRapidClick returns true.
                if (ViewsUtils.isPopupWindow(windowView)) {
                    if (isRapidClick()) {
                        screenType = DeviceScreenType.MENU;
                        modalTitle = "PopupMenu";
                        textHash = new AtomicInteger(0);
                        ViewsUtils.accumulateTextHash(windowView, textHash);
                    }
                    break;
                }

                // Other windows qualify through their mWindow field, and the first TextView in the
                // decor view gives the title.
                Object windowObj = ReflectUtil.getFieldValue("mWindow", windowView);

                if (windowObj == null) {
                    continue;
                }

                Window window = (Window) windowObj;
                View windowDecorView = window.getDecorView();

                if (windowDecorView == null) {
                    continue;
                }

                final View textView = ViewsUtils.findViewByType(windowDecorView, TextView.class);

                if (textView != null) {
                    screenType = DeviceScreenType.MODAL;
                    modalTitle = ((TextView) textView).getText().toString();
                    textHash = new AtomicInteger(0);
                    ViewsUtils.accumulateTextHash(windowDecorView, textHash);
                    break;
                }
            }

            // A text hash of 0 ends the pass without a report.
            if (textHash != null && textHash.get() == 0)
                return;

            if (modalTitle != null) {
                // The identifier is the type plus the text hash; for example, a dialog with hash
                // 12345 gives "AlertDialog_12345". It doubles as class name, so dialogs with the
                // same text share one identity.
                final String type = DeviceScreenType.MODAL == screenType ? "AlertDialog" : "Popup";
                final String id = type + "_" + textHash.get();

                DeviceScreenHolder modalScreen;

                if (currentScreen == null) {
                    modalScreen = new DeviceScreenHolder(
                            id
                            , modalTitle
                            , id
                            , screenType
                            , Clock.now()
                    );
                } else if (!currentScreen.getIdentifier().equals(id)) {
                    // A modal over a modal keeps the first root, so closing them returns to the
                    // underlying screen rather than the earlier overlay.
                    DeviceScreenHolder root = currentScreen.getBackgroundScreen() != null ? currentScreen.getBackgroundScreen() : currentScreen;
                    modalScreen = new DeviceScreenHolder(
                            id
                            , modalTitle
                            , id
                            , screenType
                            , root
                            , Clock.now()
                    );

                    modalScreen.setReplaceWithPrevious(isSameScreen(currentScreen, modalScreen));
                } else {
                    // The same overlay is still current, so there is nothing new to report.
                    return;
                }

                currentScreen = modalScreen;
                reportScreen(modalScreen);
            }

            return;
        }

        // Clearing the time makes the next popup wait a fresh 100 ms before it is reported.
        lastPopupTime = null;

        if (currentScreen != null && currentScreen.getBackgroundScreen() != null) {
            DeviceScreenHolder root = currentScreen.getBackgroundScreen();
            // currentScreen is replaced silently here; onViewsCollected sends the report, using
            // the root it read earlier, when a dialog or menu was showing.
            currentScreen = new DeviceScreenHolder(
                    root.getIdentifier()
                    , root.getTitle()
                    , root.getClassName()
                    , root.getType() == null ? DeviceScreenType.ACTIVITY : root.getType()
                    , Clock.now()
            );
        }
    }

    public static void setFragmentTrackingEnabled(boolean enabled) {
        fragmentTrackingEnabled.set(enabled);
    }

    private static boolean isIgnoredScreen(String className) {
        boolean isIgnored = ignoredClasses.contains(className);

        // An ignored name is logged only when it differs from the last one logged.
        if (isIgnored && !DisplayUtils.isEqual(lastIgnoredScreen, className)) {
            lastIgnoredScreen = className;
            UserXLog.logDebugTagged("DeviceScreenObserverService", "Ignore screen with class: " + className);
        }

        return isIgnored;
    }

    /**
     * Null until refreshDisplaySize has run, or when DisplayUtils returned null.
     */
    public static DisplaySize getCachedDisplaySize() {
        UserXLog.logDebugTagged("DeviceScreenObserverService", "request cachedDisplaySize");
        return cachedDisplaySize;
    }

    /**
     * Reports a caller-named screen marked manual, using the title as identifier, title and class
     * name. It is reported even if it matches the current screen.
     */
    public static void reportManualScreen(String title) {
        if (!SessionManager.isSessionAllowed()) {
            return;
        }

        if (title == null || title.isEmpty()) {
            UserXLog.logDebugTagged("DeviceScreenObserverService", "ignore manual screen, title is empty");
            return;
        }

        DeviceScreenHolder manualScreen;

        if (currentScreen == null) {
            manualScreen = new DeviceScreenHolder(
                    title
                    , title
                    , title
                    , DeviceScreenType.ACTIVITY
                    , Clock.now()
            );
        } else {
            // Over an existing screen, the holder takes that screen's type and background, so a
            // name given while a dialog shows restores to the same root.
            manualScreen = new DeviceScreenHolder(
                    title
                    , title
                    , title
                    , currentScreen.getType()
                    , currentScreen.getBackgroundScreen()
                    , Clock.now()
            );
        }

        manualScreen.setManual(true);
        manualScreen.setReplaceWithPrevious(isSameScreen(currentScreen, manualScreen));

        currentScreen = manualScreen;
        reportScreen(manualScreen);
    }

    private static boolean isOverlayScreen(DeviceScreenHolder holder) {
        // Drawer, menu and modal types count as overlays for isSameScreen.
        DeviceScreenType type = holder.getType();
        return DeviceScreenType.DRAWER_LAYOUT == type
                || DeviceScreenType.MENU == type
                || DeviceScreenType.MODAL == type;
    }

    public static boolean isDrawerOpen() {
        return currentScreen != null && DeviceScreenType.DRAWER_LAYOUT == currentScreen.getType();
    }

    /**
     * The first call only records the time and returns false. After that, returns true once more
     * than 100 ms have passed since the first sighting: 1000 gives false, 1050 false, 1150 true.
     */
    private static boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();

        if (lastPopupTime == null) {
            lastPopupTime = new AtomicLong(currentTime);
            return false;
        }

        return currentTime - lastPopupTime.get() > 100;
    }

    /**
     * Always false while popup tracking is off, so onViewsCollected never restores a root then.
     */
    private static boolean isPopupShowing() {
        return popupTrackingEnabled.get()
                && (currentScreen != null
                && (DeviceScreenType.MODAL == currentScreen.getType() || DeviceScreenType.MENU == currentScreen.getType()));
    }

    /**
     * Clears only currentScreen; the held name, ignored classes, popup time and flags remain.
     */
    public static void reset() {
        currentScreen = null;
    }
}
