/*
 * Holds the description of one view found at a touch point: class path, class name, title, whether
 * it is unresponsive or inside a dynamic list, its bounds and its index. Only the title can change
 * after construction.
 */
package app.capture;

import pro.userx.Bounds;

public class NativeViewInfo {

    /**
     * Dot-separated class names from the root down, as built in ViewsUtils.buildViewInfo.
     */
    private String viewTreePath;
    private String viewClassName;
    private String viewTitle;
    private boolean unresponsive;
    private boolean insideDynamicList;
    private Bounds bounds;
    private int viewIndex;

    public NativeViewInfo(String viewTreePath,
                          String viewClassName,
                          String viewTitle,
                          boolean unresponsive,
                          boolean insideDynamicList,
                          Bounds bounds,
                          int viewIndex) {
        this.viewTreePath = viewTreePath;
        this.viewClassName = viewClassName;
        this.viewTitle = viewTitle;
        this.unresponsive = unresponsive;
        this.insideDynamicList = insideDynamicList;
        this.bounds = bounds;
        this.viewIndex = viewIndex;
    }

    /**
     * Used when no view is found or an error occurs: empty strings, unresponsive, outside any
     * list, default bounds, index -1.
     */
    public static NativeViewInfo empty() {
        return new NativeViewInfo("", "", "", true, false, new Bounds(), -1);
    }

    public String getViewClassName() {
        return viewClassName;
    }

    public String getViewTitle() {
        return viewTitle;
    }

    public void setViewTitle(String viewTitle) {
        this.viewTitle = viewTitle;
    }

    public boolean isInsideDynamicList() {
        return insideDynamicList;
    }

    public boolean isUnresponsive() {
        return unresponsive;
    }

    @Override
    public String toString() {
        return "NativeViewInfo{" +
                "viewTreePath='" + viewTreePath + '\'' +
                ", viewClassName='" + viewClassName + '\'' +
                ", viewTitle='" + viewTitle + '\'' +
                ", unresponsive=" + unresponsive +
                ", insideDynamicList=" + insideDynamicList +
                ", bounds=" + bounds +
                ", viewIndex=" + viewIndex +
                '}';
    }
}
