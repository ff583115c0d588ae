/*
 * Holds what is known about one screen: its identifier, title, class name, type and system tick,
 * plus an optional link to another holder as its background screen. The replaceWithPrevious and
 * manual flags start false and can only be changed through setters after construction.
 */
package app.capture;

import pro.userx.server.model.request.DeviceScreenType;

public class DeviceScreenHolder {

    private String identifier;
    private String title;
    private String className;
    private DeviceScreenType type;
    /**
     * Set only by the six-argument constructor and left null by the five-argument one, so holders
     * can form a chain of background screens.
     */
    private DeviceScreenHolder backgroundScreen;
    private long systemTick;
    private boolean replaceWithPrevious=false;
    private boolean manual=false;

    public DeviceScreenHolder(String identifier, String title, String className, DeviceScreenType type, long systemTick) {
        this.identifier = identifier;
        this.title = title;
        this.className = className;
        this.type = type;
        this.systemTick = systemTick;
    }

    public DeviceScreenHolder(String identifier, String title, String className, DeviceScreenType type, DeviceScreenHolder backgroundScreen, long systemTick) {
        this.identifier = identifier;
        this.title = title;
        this.className = className;
        this.type = type;
        this.backgroundScreen = backgroundScreen;
        this.systemTick = systemTick;
    }

    public DeviceScreenHolder getBackgroundScreen() {
        return backgroundScreen;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public String getClassName() {
        return className;
    }

    public void setReplaceWithPrevious(boolean replaceWithPrevious) {
        this.replaceWithPrevious = replaceWithPrevious;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getSystemTick() {
        return systemTick;
    }

    public String getTitle() {
        return title;
    }

    public DeviceScreenType getType() {
        return type;
    }

    public boolean isManual() {
        return manual;
    }

    @Override
    public String toString() {
        // Prints backgroundScreen through its own toString, so each linked background holder
        // appears nested inside this one.
        return "DeviceScreenHolder{" +
                "identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", className='" + className + '\'' +
                ", type=" + type +
                ", backgroundScreen=" + backgroundScreen +
                ", systemTick=" + systemTick +
                ", replaceWithPrevious=" + replaceWithPrevious +
                ", manual=" + manual +
                '}';
    }
}
