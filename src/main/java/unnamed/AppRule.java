/*
 * Holds one rule: an id, a package name, a regex, a delay, a display label and an optional icon.
 * The setters return the same object for chaining, except setIcon.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class AppRule {
    private String packageName;
    private String regex;
    private int id;
    private String label;
    private Drawable icon;
    private int delay;

    /**
     * Null text arguments become empty strings, so the getters return non-null text until a setter
     * stores null. The icon stays null until setIcon is called.
     */
    public AppRule(int id, CharSequence label, CharSequence packageName, CharSequence regex, int delay) {
        this.id = id;
        this.packageName = packageName == null ? "" : packageName.toString();
        this.regex = regex == null ? "" : regex.toString();
        this.label = label == null ? "" : label.toString();
        this.delay = delay;
    }

    public Drawable getIcon() {
        return icon;
    }

    public AppRule setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public AppRule setLabel(String label) {
        this.label = label;
        return this;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public AppRule setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * A non-empty label wins. Otherwise the package name is used, e.g. label "" and package "a.b"
     * give "a.b".
     */
    public String getName() {
        return TextUtil.isEmpty(label) ? packageName : label;
    }

    public AppRule setRegex(String regex) {
        this.regex = regex;
        return this;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getRegex() {
        return this.regex;
    }

    public int getDelay() {
        return delay;
    }
}
