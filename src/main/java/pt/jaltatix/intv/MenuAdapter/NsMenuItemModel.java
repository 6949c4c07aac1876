/*
 * Plain data holder for one menu entry: a title, an integer icon resource and a header flag; the
 * two-argument constructor always makes a non-header entry.
 */
package pt.jaltatix.intv.MenuAdapter;

public class NsMenuItemModel {
    public String title;
    public boolean isHeader;
    public int iconRes;

    public NsMenuItemModel(String title, int iconRes, boolean isHeader) {
        this.title = title;
        this.iconRes = iconRes;
        this.isHeader = isHeader;
    }

    public NsMenuItemModel(String title, int iconRes) {
        this(title, iconRes, false);
    }
}
