/*
 * Shares one RuleDatabase, created lazily from the application context, and reads rules through
 * it. Package lookups use the PackageManager, and a process-wide map caches drawn icons per
 * package.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the screens and the service: the app's one RuleDatabase, text checks
 * and the icons and labels of installed apps.
 */
public class TextUtil {
    /**
     * Static, so it lives as long as the process; only the synchronized getDatabase reads or
     * replaces it.
     */
    private static RuleDatabase database;
    /**
     * Icons by package name, filled by getPackageIcon; a package without an icon is kept as null.
     */
    private static final Map<String, Drawable> ICONS = Collections.synchronizedMap(new HashMap<String, Drawable>());

    /**
     * The one database of the app; a closed one is replaced by a new one.
     */
    public static synchronized RuleDatabase getDatabase(Context context) {
        if (database == null || database.isClosed()) {
            // Bound to the application context, so the static field never keeps an Activity alive.
            database = new RuleDatabase(context.getApplicationContext());
        }
        return database;
    }

    public static List<AppRule> getRules(Context context) {
        // Queries the database on every call, so each caller gets the rules as currently stored.
        return getDatabase(context).getRules();
    }

    public static int getNextId(Context context) {
        return getDatabase(context).nextRuleId();
    }

    public static boolean isEmpty(CharSequence text) {
        // Only null and zero length count as empty; " " is not empty.
        return text == null || text.length() == 0;
    }

    /**
     * The number in text, or defaultValue for empty or non-numeric text.
     */
    public static int toInt(String text, int defaultValue) {
        try {
            // "5" gives 5; "", null, "5.0" and values beyond the int range throw
            // NumberFormatException and give defaultValue.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The app's icon drawn at size dp, or null when it has none. The result is kept per package,
     * so later calls for the same package return it without drawing again.
     */
    public static Drawable getPackageIcon(Context context, PackageManager pm, PackageInfo info, int size) {
        // containsKey rather than a null check, so a package cached as having no icon is not
        // looked up again.
        if (ICONS.containsKey(info.packageName)) {
            return ICONS.get(info.packageName);
        }
        Drawable icon = null;
        // An icon id of 0 means the application declares no icon.
        if (info.applicationInfo != null && info.applicationInfo.icon != 0) {
            // dp to pixels: size 48 at density 2.0 gives 96 px, rounded to the nearest pixel.
            int px = Math.round(size * context.getResources().getDisplayMetrics().density);
            Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Drawable original = info.applicationInfo.loadIcon(pm);
            // Setting the bounds scales the loaded icon to fill the square bitmap, whatever its
            // own size.
            original.setBounds(0, 0, px, px);
            original.draw(new Canvas(bitmap));
            icon = new BitmapDrawable(context.getResources(), bitmap);
        }
        ICONS.put(info.packageName, icon);
        return icon;
    }

    public static String getAppLabel(PackageManager pm, PackageInfo info) {
        return pm.getApplicationLabel(info.applicationInfo).toString();
    }

    public static Drawable getDefaultIcon(Context context) {
        return context.getPackageManager().getDefaultActivityIcon();
    }

    public static Drawable getAppIcon(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationIcon(packageName);
    }

    /**
     * The label of an installed package. size is the icon size the caller uses elsewhere; a label
     * does not need it.
     */
    public static String getAppName(Context context, String packageName, int size) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Throws NameNotFoundException when the package is not installed.
        return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
    }

    /**
     * Package name to label of every installed app.
     */
    public static Map<String, String> getAppNames(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, String> names = new HashMap<>();
        // Keyed by package name, so each installed application appears once.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            names.put(info.packageName, pm.getApplicationLabel(info).toString());
        }
        return names;
    }

    /**
     * Date and time of day in the device's time zone.
     */
    public static String formatTime(long time) {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe; HH
        // is the 24-hour clock, so 6 pm prints 18.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * True when the platform has battery optimisation (API 23 on) and this app is not exempt.
     */
    public static boolean isBatteryOptimizationEnabled(Context context) {
        // Below API 23 there is no battery optimisation, so the answer is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
