/*
 * Uses reflection to follow the top fragment of the current activity's support fragment manager
 * and guess whether a fragment transition is still animating. trackActivity must run first to
 * store the manager. isTransitioning then calls getCurrentFragment, which starts a new timed
 * record whenever the top fragment changes. The duration is worked out once per fragment and
 * cached in that record. All of this state is static and shared, and clear resets it.
 */
package app.capture;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.List;

public abstract class FragmentTracker {
    public static final int NO_FLAGS = 0;
    private static Object fragmentManager;
    private static TimedEvent fragmentInfo;

    /**
     * Fallback time in ms that isTransitioning uses when no animation duration can be found.
     */
    public static long defaultDelay = 150;

    /**
     * Returns -1 when no duration is found. It tries the animation on the fragment's view first,
     * then the animation resource in its animation info, and adds 100 ms to whichever it finds, so
     * a 300 ms animation gives 400.
     */
    private static long getAnimationDuration(Object fragment, Activity activity) {
        long delay = -1;
        try {
            View view = (View) ReflectUtil.getFieldValue("mView", fragment);
            if (view != null && view.getAnimation() != null)
                delay = view.getAnimation().getDuration();
        } catch (Exception ignored) {
        }

        if (delay != -1) {
            return delay + 100;
        }

        if (fragment == null) {
            return delay;
        }
        try {
            Object mAnimationInfo = ReflectUtil.getFieldValue("mAnimationInfo", fragment);
            if (mAnimationInfo == null) {
                return delay;
            }
            Object mNextAnim = ReflectUtil.getFieldValue("mNextAnim", mAnimationInfo);
            if (mNextAnim == null) {
                return delay;
            }
            if (activity == null) {
                return delay;
            }
            // mNextAnim is cast as an animation resource id. If the cast or the load fails, the
            // exception is swallowed and delay stays -1.
            Animation animation = AnimationUtils.loadAnimation(activity, (Integer) mNextAnim);
            delay = animation.getDuration() + 100;
        } catch (Exception ignored) {
        }

        return delay;

    }

    public static void clear() {
        fragmentInfo = null;
        fragmentManager = null;
        UserXLog.logDebugTagged("FragmentsService", "clear fragments data holder");
    }

    public static boolean isTransitioning(Activity activity) {
        // This is called first for its side effect: it replaces fragmentInfo when the top fragment
        // has changed, so the timing below belongs to the current fragment.
        Object currentFragment = getCurrentFragment();

        if (fragmentInfo == null) {
            return false;
        }

        // fragmentInfo was created with System.currentTimeMillis() when this fragment was first
        // seen.
        long passedTime = System.currentTimeMillis() - fragmentInfo.getStartTime();
        // -1 means not yet computed; once set, it is reused for this fragment.
        long delay = fragmentInfo.getDuration();
        if (delay == -1) {
            delay = getAnimationDuration(currentFragment, activity);
            if (delay == -1) {
                delay = defaultDelay;
            }
            fragmentInfo.setDuration(delay);
        }
        // For example, with no animation found, delay becomes defaultDelay of 150, so this returns
        // true for the first 150 ms after the fragment was first seen.
        return passedTime < delay;
    }

    static Object getFragmentManager() {
        return fragmentManager;
    }

    public static void trackActivity(Activity activity) {

        // Clearing first keeps the previous activity's state from carrying over. If the reflective
        // call returns null, both fields stay null and getCurrentFragment returns null.
        clear();
        Object fm = ReflectUtil.invokeMethod(activity, "getSupportFragmentManager");
        if (fm == null) {
            clear();
            return;
        }
        fragmentManager = fm;
    }

    private static Object getCurrentFragment() {
        if (fragmentManager == null) {
            return null;
        }
        Object fragmentList = ReflectUtil.invokeMethod(fragmentManager, "getFragments");
        if (!(fragmentList instanceof List)) {
            return null;
        }
        List fragments = (List) fragmentList;
        if (fragments.isEmpty()) {
            return null;
        }
        // The last entry of the list is taken as the current fragment.
        Object fragment = fragments.get(fragments.size() - 1);

        String fragmentName = fragment.toString();
        // Fragments are compared by their toString, so the start time resets only when that string
        // changes, and the cached duration goes with it.
        boolean newFragment = fragmentInfo == null || !fragmentInfo.getName().equals(fragmentName);
        if (newFragment) {
            fragmentInfo = new TimedEvent(fragmentName, System.currentTimeMillis());
        }

        return fragment;
    }
}
