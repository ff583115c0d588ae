/*
 * Reads the app's windows and view trees to find and describe the view under a touch point.
 * getWindows takes window roots from ActivityService's cached window-manager state, shifts their
 * bounds so the smallest left and top are zero, and reorders base windows. findViewInfoAt
 * hit-tests those windows from last to first with findTopViewAt and hands the hit view to
 * buildViewInfo, which walks up to the root to build a NativeViewInfo. Views registered with
 * SessionManager keep their titles out, and other helpers hash roots or visible text and find
 * views by type.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.Bounds;

public abstract class ViewsUtils {

    /**
     * Class names that isDynamicListClass matches against a view class and each of its
     * superclasses.
     */
    private static final List dynamicListClasses = new ArrayList() {{
        add("androidx.recyclerview.widget.RecyclerView");
        add("android.widget.AdapterView");
    }};

    /**
     * Concatenates the decimal hash codes of the window roots in list order and hashes that
     * string, so adding, removing or reordering windows usually changes the result; roots hashing
     * to 12 and 345 give "12345".hashCode(). With no activity or window manager it returns 0.
     */
    public static long getWindowsHash(Activity frontActivity) {
        if (frontActivity != null && frontActivity.getWindowManager() != null) {
            Object mGlobal = ReflectUtil.getFieldValue("mGlobal", frontActivity.getWindowManager());
            List roots = (List) ReflectUtil.getFieldValue("mRoots", mGlobal);
            Object[] rootsArray = roots.toArray();

            StringBuilder stringBuilder = new StringBuilder();
            for (Object item : rootsArray) {
                stringBuilder.append(item.hashCode());
            }

            String stringToHash = stringBuilder.toString();
            return stringToHash.hashCode();
        }
        return 0;
    }

    /**
     * Returns the deepest shown view whose global visible rectangle holds the window-relative
     * point; a hit child with no hit descendant is returned itself, a group with no hit child
     * gives null, and a hidden view gives null.
     */
    private static View findTopViewAt(View view, int x, int y) {
        if (view.isShown()) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int beginPosition = 0;
                // With the drawer open only the last child is searched
                if (view.getClass().getName().equals("androidx.drawerlayout.widget.DrawerLayout") && DeviceScreenObserver.isDrawerOpen()) {
                    beginPosition = viewGroup.getChildCount() - 1;
                }
                // Children are scanned from last to first, so the child drawn on top wins where
                // siblings overlap. With the drawer open, the DrawerLayout scan stops at it.
                if (view instanceof RelativeLayout) {
                    // A RelativeLayout is always scanned through all of its children, without the
                    // drawer start position.
                    for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                        View child = viewGroup.getChildAt(i);
                        if (child.isShown()) {
                            Rect rect = new Rect();
                            child.getGlobalVisibleRect(rect);
                            if (rect.contains(x, y)) {
                                View childView = findTopViewAt(child, x, y);
                                if (childView != null && childView.isShown()) {
                                    return childView;
                                } else {
                                    return child;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = viewGroup.getChildCount() - 1; i >= beginPosition; i--) {
                        View child = viewGroup.getChildAt(i);
                        if (child.isShown()) {
                            Rect rect = new Rect();
                            child.getGlobalVisibleRect(rect);
                            if (rect.contains(x, y)) {
                                View childView = findTopViewAt(child, x, y);
                                if (childView != null && childView.isShown()) {
                                    return childView;
                                } else {
                                    return child;
                                }
                            }
                        }
                    }
                }
            } else {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (rect.contains(x, y)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search returning the first instance of targetClass, the start view
     * included; subclasses match too.
     */
    public static View findViewByType(View view, Class targetClass) {
        if (targetClass.isInstance(view)) {
            return view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }

        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            View foundView = findViewByType(child, targetClass);
            if (foundView != null) {
                return foundView;
            }
        }
        return null;
    }

    /**
     * With a view given, the zero offset rectangle leaves the point and the bounds unchanged.
     * Otherwise windows are tried from last to first with the point shifted into each: for a
     * window at left 0, top 200, a tap at (100, 500) is tested at (100, 300), and 200 is added
     * back to the found bounds. Any exception is logged and yields the empty info.
     */
    public static NativeViewInfo findViewInfoAt(View view, int x, int y, boolean skipViewTitles) {
        try {
            if (view != null) {
                Rect viewRendererOffset = new Rect(0, 0, 0, 0);
                x -= viewRendererOffset.left;
                y -= viewRendererOffset.top;
                View topView = findTopViewAt(view, x, y);
                return buildViewInfo(topView, viewRendererOffset, skipViewTitles);
            } else {
                final Activity activity = ActivityService.getCurrentActivity();
                List<WindowViewInfo> windows = getWindows(activity);
                for (int index = windows.size() - 1; index >= 0; index--) {
                    WindowViewInfo windowViewInfo = windows.get(index);
                    View decorView = windowViewInfo.getView();
                    Rect viewPosition = windowViewInfo.getBounds();
                    View topView = findTopViewAt(decorView, x - viewPosition.left, y - viewPosition.top);
                    if (topView != null) {
                        return buildViewInfo(topView, viewPosition, skipViewTitles);
                    }
                }
                return NativeViewInfo.empty();
            }
        } catch (Exception e) {
            UserXLog.logException("ViewsUtils", e);
            return NativeViewInfo.empty();
        }
    }

    /**
     * Walks from the hit view up through each ViewGroup parent; the walk ends at the first parent
     * that is not a ViewGroup.
     */
    private static NativeViewInfo buildViewInfo(View originalView, Rect viewRendererOffset, boolean skipViewTitles) {
        try {
            View view = originalView;
            if (view == null) {
                return NativeViewInfo.empty();
            }
            // viewTreePath collects only ancestor names, while viewTreeTitles starts with the
            // view's own name if it is clickable and gains each ancestor from the first clickable
            // one up. For a clickable Button in a LinearLayout under a root FrameLayout: path
            // FrameLayout.LinearLayout, titles FrameLayout.LinearLayout.Button.
            StringBuilder viewTreePath = new StringBuilder();
            StringBuilder viewTreeTitles = new StringBuilder();
            String className = view.getClass().getSimpleName();
            String viewTitle = "";
            boolean isClickable = true;
            if (!view.isClickable()) {
                isClickable = false;
            } else {
                viewTreeTitles.append(className);
            }
            Rect visibleRect = new Rect();
            view.getGlobalVisibleRect(visibleRect);
            // Shifted by the window offset so the bounds share the space of the normalized window
            // list.
            Bounds bounds = new Bounds(visibleRect.left + viewRendererOffset.left,
                    visibleRect.top + viewRendererOffset.top,
                    visibleRect.right + viewRendererOffset.left,
                    visibleRect.bottom + viewRendererOffset.top);
            boolean dynamicContentHolder = false;
            boolean insideMaskedView = false;
            boolean reachedRoot = false;
            boolean firstIteration = true;
            // viewIndex is the view's index in its direct parent, or -1 without one;
            // firstClickableIndex is that index if the view is clickable, else the index of the
            // first clickable ancestor within its own parent.
            int viewIndex = -1;
            boolean ancestorClickable = isClickable;
            int firstClickableIndex = -1;
            View firstClickableView = null;
            // Walk up to the root, building the class path and looking for a clickable ancestor
            while (!reachedRoot) {
                ViewParent parent = view.getParent();
                if (!(parent instanceof ViewGroup)) {
                    reachedRoot = true;
                } else {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    if (isMaskedView(parentGroup)) {
                        insideMaskedView = true;
                    }
                    String parentSimpleName = parent.getClass().getSimpleName();
                    viewTreePath.insert(0, parentSimpleName + (viewTreePath.length() == 0 ? "" : ".") + "");

                    if (isDynamicListClass(parent.getClass())) {
                        dynamicContentHolder = true;
                    }

                    if (firstIteration) {
                        viewIndex = parentGroup.indexOfChild(view);
                        if (ancestorClickable) {
                            firstClickableIndex = viewIndex;
                        }
                        firstIteration = false;
                    }

                    // Replaced at each clickable ancestor, so after the walk it holds the
                    // outermost one, used for the mask check and the title fallback.
                    if (parentGroup.isClickable()) {
                        firstClickableView = parentGroup;
                        ancestorClickable = true;
                    }

                    if (ancestorClickable) {
                        viewTreeTitles.insert(0, parentSimpleName + (viewTreeTitles.length() == 0 ? "" : ".") + "");
                        if (firstClickableIndex == -1) {
                            ViewParent parentClick = parentGroup.getParent();
                            if (parentClick instanceof ViewGroup) {
                                firstClickableIndex = ((ViewGroup) parentClick).indexOfChild(parentGroup);
                            }
                        }
                    }
                    view = parentGroup;
                }
            }

            // A title is read only outside masked views and only when skipViewTitles is false (a
            // swipe skips them). TextView text comes first. EditText text is never used as a title;
            // it falls through to the resource entry name of the view's id, then to that of the
            // clickable ancestor.
            if (!insideMaskedView && !isMaskedView(originalView) && !isMaskedView(firstClickableView) && !skipViewTitles) {
                if (originalView instanceof EditText) {
                    EditText input = (EditText) originalView;
                    input.getInputType();
                } else if (originalView instanceof TextView) {
                    TextView textView = (TextView) originalView;
                    CharSequence text = textView.getText();
                    if (text != null) {
                        viewTitle = text.toString();
                    }
                }
                if (TextUtils.isEmpty(viewTitle)) {
                    if (originalView.getId() != View.NO_ID) {
                        viewTitle = getResourceName(ActivityService.getCurrentActivity(), originalView.getId());
                    } else if (firstClickableView != null && firstClickableView.getId() != View.NO_ID) {
                        viewTitle = getResourceName(ActivityService.getCurrentActivity(), firstClickableView.getId());
                    }
                }
            }

            // With no clickable view or ancestor, the info is marked unresponsive and carries the
            // plain path and the view's own index; otherwise the titles path and the clickable
            // index.
            NativeViewInfo hierarchyData = new NativeViewInfo(
                    ancestorClickable ? viewTreeTitles.toString() : viewTreePath.toString(),
                    className,
                    viewTitle,
                    !ancestorClickable,
                    dynamicContentHolder,
                    bounds,
                    ancestorClickable ? firstClickableIndex : viewIndex);
            return hierarchyData;
        } catch (Exception e) {
            UserXLog.logException("ViewsUtils", e);
            return NativeViewInfo.empty();
        }
    }

    /**
     * Returns the entry part of the resource name, such as submit for R.id.submit; an id with no
     * resource throws Resources.NotFoundException, which, like a null activity, yields an empty
     * string.
     */
    private static String getResourceName(Activity activity, int id) {
        if (id == View.NO_ID) {
            return "";
        }
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (Throwable throwable) {
        }
        return "";
    }

    /**
     * Pairs each mRoots entry with the mParams entry at the same index, so both lists must stay
     * aligned. Roots with no view, or a view not shown, are skipped. Bounds use the attach info's
     * window left and top plus the window frame size, each falling back to the view's own values;
     * a missing top makes the whole rectangle come from the view's on-screen location.
     */
    private static List getWindowRoots() {
        WindowManagerState windowManagerState = ActivityService.getWindowManagerState();
        if (windowManagerState == null) {
            return Collections.emptyList();
        }
        Object mRoots = windowManagerState.getRoots();
        Object mParams = windowManagerState.getParams();
        Object[] mRootsInstances = ((List) mRoots).toArray();
        WindowManager.LayoutParams[] mParamsInstances = (WindowManager.LayoutParams[]) ((List) mParams).toArray(new WindowManager.LayoutParams[((List) mParams).size()]);
        List result = new ArrayList();
        for (int i = 0; i < mRootsInstances.length; i++) {
            Object windowView = mRootsInstances[i];
            Object rootView = ReflectUtil.getFieldValue("mView", windowView);
            if (rootView == null) {
                UserXLog.logErrorTagged("ViewsUtils", "null View stored as root in Global window manager, skipping");
                continue;
            }
            View view = (View) rootView;
            if (!view.isShown()) {
                continue;
            }
            Object mAttachInfo = ReflectUtil.getFieldValue("mAttachInfo", windowView);
            Object mWindowTop = ReflectUtil.getFieldValue("mWindowTop", mAttachInfo);
            int mWindowTopValue = mWindowTop == null ? view.getTop() : (int) mWindowTop;
            Object mWindowLeft = ReflectUtil.getFieldValue("mWindowLeft", mAttachInfo);
            int mWindowLeftValue = mWindowLeft == null ? view.getLeft() : (int) mWindowLeft;
            Rect windowRect = (Rect) ReflectUtil.getFieldValue("mWinFrame", windowView);
            int windowWidth = windowRect == null ? view.getWidth() : windowRect.width();
            int windowHeight = windowRect == null ? view.getHeight() : windowRect.height();
            Rect bounds = new Rect(mWindowLeftValue, mWindowTopValue, mWindowLeftValue + windowWidth, mWindowTopValue + windowHeight);
            if (mWindowTop == null) {
                /* Try to recover top/left position from the root view */
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                bounds = new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
            }
            result.add(new WindowViewInfo(view, bounds, mParamsInstances[i]));
        }
        return result;
    }

    /**
     * Adds only the start view if it matches; otherwise each direct child adds at most its first
     * match, so a layout whose two children each hold two TextViews yields two results.
     */
    public static void collectViewsByType(View view, Class targetClass, List result) {
        if (targetClass.isInstance(view)) {
            result.add(view);
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            View foundView = findViewByType(child, targetClass);
            if (foundView != null) {
                result.add(foundView);
            }
        }
    }

    /**
     * Sums hash codes of non-empty TextView texts below the start view, not the start view itself;
     * int addition wraps and ignores order, so the same texts in another arrangement give the same
     * total.
     */
    public static void accumulateTextHash(View view, AtomicInteger atomicInteger) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                CharSequence text = ((TextView) child).getText();
                if (!TextUtils.isEmpty(text)) {
                    atomicInteger.addAndGet(text.toString().hashCode());
                }
            }
            accumulateTextHash(child, atomicInteger);
        }
    }

    /**
     * For each application-type window, except the last, whose context leads to an Activity, moves
     * the next base-type window into its place; with the last-to-first scan in findViewInfoAt the
     * application window is then tested first. [A app, P, B base] becomes [B, A, P]. An
     * application window with no Activity stops the pass.
     */
    private static void reorderWindows(List<WindowViewInfo> windowsList) {
        if (windowsList.size() <= 1) return;
        for (int i = 0; i < windowsList.size() - 1; i++) {
            WindowViewInfo viewInfo = windowsList.get(i);
            if (!viewInfo.isTypeApplication()) continue;
            if (ActivityService.findActivity(viewInfo.getContext()) == null) {
                return;
            }
            for (int j = i + 1; j < windowsList.size(); j++) {
                WindowViewInfo newViewInfo = windowsList.get(j);
                if (!newViewInfo.isTypeBase()) continue;
                windowsList.remove(newViewInfo);
                windowsList.add(i, newViewInfo);
                break;
            }
        }
    }

    /**
     * Matches any class name containing popupwindow in any case, such as
     * android.widget.PopupWindow$PopupDecorView.
     */
    public static boolean isPopupWindow(View view) {
        boolean isPopupWindow;
        String viewClassNameLC = view.getClass().getName().toLowerCase();
        String popupWindowLC = "PopupWindow".toLowerCase();
        isPopupWindow = viewClassNameLC.contains(popupWindowLC);
        return isPopupWindow;
    }

    /**
     * The class or one of its superclasses is listed, so subclasses of the listed classes are
     * detected too.
     */
    private static boolean isDynamicListClass(Class viewClass) {
        for (Class c = viewClass; c != null; c = c.getSuperclass()) {
            if (dynamicListClasses.contains(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the activity and its window manager are checked here; the windows come from
     * ActivityService's cached state. Returns an immutable empty list when none are shown,
     * otherwise the mutable list after offsets and reordering.
     */
    public static List getWindows(Activity currentActivity) {
        if (currentActivity == null || currentActivity.getWindowManager() == null) {
            return Collections.emptyList();
        }
        List windows = getWindowRoots();
        if (windows.isEmpty()) return Collections.emptyList();
        normalizeWindowOffsets(windows);
        reorderWindows(windows);
        return windows;
    }

    /**
     * Shifts all bounds so the smallest left and top become 0: tops 24 and 300 with lefts 0 and 50
     * become tops 0 and 276, lefts unchanged. Each Rect from getBounds is changed in place.
     */
    private static void normalizeWindowOffsets(List windows) {
        int minWindowLeft = Integer.MAX_VALUE;
        int minWindowTop = Integer.MAX_VALUE;
        for (WindowViewInfo windowViewInfo : (List<WindowViewInfo>) windows) {
            if (windowViewInfo.getBounds().top < minWindowTop) {
                minWindowTop = windowViewInfo.getBounds().top;
            }
            if (windowViewInfo.getBounds().left < minWindowLeft) {
                minWindowLeft = windowViewInfo.getBounds().left;
            }
        }
        for (WindowViewInfo windowViewInfo : (List<WindowViewInfo>) windows) {
            windowViewInfo.getBounds().offset(-minWindowLeft, -minWindowTop);
        }
    }

    /**
     * Compares by identity against the weak references from SessionManager.getViews; a cleared
     * reference never matches, and null is never masked.
     */
    private static boolean isMaskedView(View view) {
        if (view == null) {
            return false;
        }
        @SuppressWarnings("unchecked") Vector<WeakReference<View>> maskedViews = SessionManager.getViews();
        for (WeakReference<View> ref : maskedViews) {
            if (ref.get() == view) {
                return true;
            }
        }
        return false;
    }
}
