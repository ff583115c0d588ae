/*
 * The kind of UI container a screen is: an activity, a fragment, a modal, a menu or a drawer
 * layout.
 */
package pro.userx.server.model.request;

public enum DeviceScreenType {
    ACTIVITY,
    FRAGMENT,
    MODAL,
    MENU,
    DRAWER_LAYOUT
}
