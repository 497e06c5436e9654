/*
 * Robolectric tests of the main screen: the rule list, the access prompt, the battery snackbar,
 * the rate prompt, the rule editor, the app picker, the row menu and remove all. Each test sets
 * its state through the secure setting, the PowerManager shadow, SharedPreferences and the shared
 * database, then starts a new MainActivity and idles. The static helpers are also used by
 * LogsTest.
 */
package bravimex.apps2sd.com.bravimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

import apps2sd.bravimex.R;
import unnamed.AppRule;
import unnamed.RuleDatabase;
import unnamed.TextUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Secure setting whose value lists listener components; a flattened NLService name here counts
     * as access granted.
     */
    static final String ACCESS = "enabled_notification_listeners";
    /**
     * An instance field that shares its name with the static app(String, String) below; LogsTest
     * imports the method.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Background tasks run on the calling thread; their results still come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Exempt by default, so no snackbar appears except in the battery test.
        batteryExempt(true);
    }

    @After
    public void tearDown() {
        TextUtil.getDatabase(app).close();
    }

    void batteryExempt(boolean exempt) {
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    void access(boolean on) {
        // An empty value means no listener has access.
        Settings.Secure.putString(app.getContentResolver(), ACCESS, on ? new ComponentName(app, NLService.class).flattenToString() : "");
    }

    static void idle() {
        // Runs everything due within one second of looper time, including delayed posts, not just
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static MainActivity start() {
        // Idles after setup so background results reach the screen before assertions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    RuleDatabase db() {
        return TextUtil.getDatabase(app);
    }

    static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(android.app.Dialog dialog, int button) {
        // For a MaterialDialog any button other than positive is pressed as negative; an
        // AlertDialog gets the exact button asked for.
        View view = dialog instanceof MaterialDialog
                ? ((MaterialDialog) dialog).getActionButton(button == AlertDialog.BUTTON_POSITIVE ? DialogAction.POSITIVE : DialogAction.NEGATIVE)
                : ((AlertDialog) dialog).getButton(button);
        view.performClick();
        idle();
    }

    /**
     * Depth-first search for the first TextView whose text contains the string; null when there is
     * none.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String rowText(MainActivity activity, int position) {
        // Builds the row from the adapter with no recycled view, so it can be read without being
        // on screen.
        View row = activity.adapter.getView(position, null, activity.listView);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.serial, R.id.appName, R.id.packageName, R.id.regex, R.id.delay}) {
            text.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void listsSavedRulesOrShowsNoRecords() {
        access(true);
        MainActivity activity = start();
        // With no rules, the empty view shows and both the list and the progress bar are hidden.
        assertEquals(View.VISIBLE, activity.noRecordView.getVisibility());
        assertEquals(View.GONE, activity.listView.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        shadowOf(app.getPackageManager()).installPackage(app("com.example.mail", "Mail"));
        Drawable icon = new ColorDrawable(Color.RED);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.mail", icon);
        // Rule 1 targets the mail package with "promo" and a 5 second delay; rule 2 has no
        // package, so it applies to every app.
        db().saveRule(new AppRule(1, "", "com.example.mail", "promo", 5));
        db().saveRule(new AppRule(2, "", "", "sale", 0));
        activity = start();
        assertEquals(View.VISIBLE, activity.listView.getVisibility());
        assertEquals(View.GONE, activity.noRecordView.getVisibility());
        assertEquals(2, activity.adapter.getCount());
        // The row shows "#" plus the id, the installed app's label, and delay 5 as "5 seconds".
        assertEquals("#1|Mail|Package name: com.example.mail|Message: promo|Delay (seconds): 5 seconds|", rowText(activity, 0));
        // assertSame shows the icon from the package manager is used as is.
        assertSame(icon, ((ImageView) activity.adapter.getView(0, null, activity.listView).findViewById(R.id.icon)).getDrawable());
        // An empty package gives an empty app name, and delay 0 reads "no".
        assertEquals("#2||Package name: |Message: sale|Delay (seconds): no|", rowText(activity, 1));
    }

    @Test
    public void accessPromptOpensListenerSettingsAndRebootNoticeFollows() {
        access(false);
        MainActivity activity = start();
        MaterialDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), app.getString(R.string.desc_nls)));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // Started for a result, so the screen reacts when the user comes back from settings.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());

        String reboot = app.getString(R.string.reboot_required);
        // A cancelled return with access still off adds no notice; only the return after access is
        // granted, here with RESULT_OK, shows it.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(findText(activity.getWindow().getDecorView(), reboot));
        access(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertNotNull(findText(activity.getWindow().getDecorView(), reboot));
    }

    @Test
    public void batterySnackbarOffersSettingsAndTouchOutsideDismissesIt() {
        access(true);
        // With the app exempt, no snackbar is created and the field stays null.
        assertNull(start().snackbar);
        batteryExempt(false);
        MainActivity activity = start();
        assertTrue(activity.snackbar.isShown());
        View bar = activity.snackbar.getView();
        android.graphics.Rect bounds = new android.graphics.Rect();
        bar.getGlobalVisibleRect(bounds);
        // A touch inside the snackbar keeps it; the touch at (5, 5), outside it, dismisses it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        idle();
        assertTrue(activity.snackbar.isShown());
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        assertFalse(activity.snackbar.isShown());

        activity = start();
        findText(activity.snackbar.getView(), app.getString(R.string.action_settings)).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    DialogFragment rate(MainActivity activity) {
        // Finds the rate prompt by the tag RateDialog uses; null when it is not showing.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate_dialog");
    }

    MainActivity startDaysLater(int days) {
        android.content.SharedPreferences preferences = app.getSharedPreferences("rate_dialog", 0);
        // Moves the stored first-start time back to fake elapsed days. Call it only after a start
        // has stored "since", or the default 0 puts it far in the past.
        preferences.edit().putLong("since", preferences.getLong("since", 0) - days * 86400000L).commit();
        return start();
    }

    @Test
    public void ratePromptShowsOnceItsConditionsHold() {
        access(true);
        assertNull(rate(start()));
        access(false);
        // Five days on, the prompt stays hidden while access is off; the next start, with access
        // on, shows it.
        assertNull(rate(startDaysLater(5)));
        access(true);
        // Later restarts the clock and the count.
        press(rate(start()).getDialog(), AlertDialog.BUTTON_NEUTRAL);
        // Five days after Later is not enough; three more days, with a second start since Later,
        // are.
        assertNull(rate(startDaysLater(5)));
        MainActivity activity = startDaysLater(3);
        press(rate(activity).getDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent carries the app's own package name.
        assertEquals("market://details?id=apps2sd.bravimex", store.getDataString());
        // After Rate, nothing shows even nine days later.
        assertNull(rate(startDaysLater(9)));

        // Clears the rate state; the following start() stores a new "since".
        app.getSharedPreferences("rate_dialog", 0).edit().clear().commit();
        start();
        // Three days after the first start the first prompt shows; No, thanks ends prompting just
        // as Rate does.
        press(rate(startDaysLater(3)).getDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(rate(startDaysLater(9)));
    }

    MaterialDialog openEditor(MainActivity activity) {
        activity.addButton.performClick();
        idle();
        return latestDialog();
    }

    static void fill(MaterialDialog editor, String name, String regex, String delay) {
        ((EditText) editor.findViewById(R.id.pName)).setText(name);
        ((EditText) editor.findViewById(R.id.regex)).setText(regex);
        ((EditText) editor.findViewById(R.id.delay)).setText(delay);
    }

    @Test
    public void addRuleStoresItAndTellsTheService() {
        access(true);
        MainActivity activity = start();
        MaterialDialog editor = openEditor(activity);
        // Clears earlier service starts, so the check below sees only what pressing save does.
        shadowOf(app).clearStartedServices();
        // Saving with empty fields shows an error, keeps the editor open, stores nothing and
        // starts no service.
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isShowing());
        assertNotNull(findText(latestDialog().getWindow().getDecorView(), app.getString(R.string.err_fill_fields)));
        assertTrue(db().getRules().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        fill(editor, "com.example.mail", "promo", "5");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isShowing());
        // A successful save starts NLService with type 2, so it reloads the rules.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NLService.class.getName(), service.getComponent().getClassName());
        assertEquals(2, service.getIntExtra("type", 0));
        assertEquals(1, activity.adapter.getCount());
        // The package is not installed in this test, so the app name falls back to the package
        // name.
        assertEquals("#1|com.example.mail|Package name: com.example.mail|Message: promo|Delay (seconds): 5 seconds|", rowText(activity, 0));

        editor = openEditor(activity);
        // An empty package is allowed; the empty delay is stored as 0, and the new rule gets id 2.
        fill(editor, "", "sale", "");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        List<AppRule> rules = db().getRules();
        assertEquals(2, rules.size());
        assertEquals(2, rules.get(1).getId());
        assertEquals(0, rules.get(1).getDelay());

        editor = openEditor(activity);
        // Cancelling closes the editor without saving.
        press(editor, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(editor.isShowing());
        assertEquals(2, db().getRules().size());
    }

    /**
     * nonLocalizedLabel gives the package manager a label without any resources.
     */
    static PackageInfo app(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void browseListsInstalledAppsByLabelAndFillsThePackage() {
        shadowOf(app.getPackageManager()).installPackage(app("com.example.zeta", "Zeta"));
        shadowOf(app.getPackageManager()).installPackage(app("com.example.alpha", "Alpha"));
        access(true);
        MaterialDialog editor = openEditor(start());
        editor.findViewById(R.id.browse).performClick();
        idle();
        MaterialDialog picker = latestDialog();
        ListView list = (ListView) picker.findViewById(R.id.list);
        String labels = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            labels += ((TextView) row.findViewById(R.id.appName)).getText() + "/" + ((TextView) row.findViewById(R.id.packageName)).getText() + ";";
        }
        // The picker lists every installed app, including the app under test, sorted by label.
        assertEquals("Alpha/com.example.alpha;Notification rules/apps2sd.bravimex;Zeta/com.example.zeta;", labels);

        // Position 2 is Zeta, and choosing it fills the editor's package field.
        list.performItemClick(null, 2, 2);
        idle();
        assertFalse(picker.isShowing());
        assertEquals("com.example.zeta", ((EditText) editor.findViewById(R.id.pName)).getText().toString());
    }

    static void rowMenu(MainActivity activity, int position, int item) {
        View row = activity.adapter.getView(position, null, activity.listView);
        // The row's "more" area opens a popup whose ListView items are MenuItems, matched here by
        // id.
        row.findViewById(R.id.moreLayout).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void editKeepsTheIdAndDeleteRemovesOnlyThatRule() {
        db().saveRule(new AppRule(1, "", "com.example.mail", "promo", 5));
        db().saveRule(new AppRule(2, "", "com.example.chat", "", 0));
        access(true);
        MainActivity activity = start();

        // Editing keeps id 1 in first place; the emptied delay is saved as 0.
        rowMenu(activity, 0, R.id.action_update);
        MaterialDialog editor = latestDialog();
        assertEquals("com.example.mail", ((EditText) editor.findViewById(R.id.pName)).getText().toString());
        fill(editor, "com.example.news", "offer", "");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        List<AppRule> rules = db().getRules();
        assertEquals(2, rules.size());
        assertEquals(1, rules.get(0).getId());
        assertEquals("com.example.news", rules.get(0).getPackageName());
        assertEquals("offer", rules.get(0).getRegex());
        assertEquals(0, rules.get(0).getDelay());

        rowMenu(activity, 1, R.id.action_delete);
        MaterialDialog confirm = latestDialog();
        // Delete first asks for confirmation; nothing is removed before it is confirmed.
        assertEquals(2, db().getRules().size());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        rules = db().getRules();
        assertEquals(1, rules.size());
        assertEquals("com.example.news", rules.get(0).getPackageName());
        // The list shrinks as soon as the deletion is confirmed.
        assertEquals(1, activity.adapter.getCount());
    }

    @Test
    public void removeAllEmptiesTheList() {
        db().saveRule(new AppRule(1, "", "com.example.mail", "promo", 5));
        db().saveRule(new AppRule(2, "", "com.example.chat", "", 0));
        access(true);
        MainActivity activity = start();
        assertEquals(2, activity.adapter.getCount());
        // Remove all acts without a confirmation dialog; only an idle follows.
        shadowOf(activity).clickMenuItem(R.id.action_remove_all);
        idle();
        assertTrue(db().getRules().isEmpty());
        assertEquals(0, activity.adapter.getCount());
        assertEquals(View.VISIBLE, activity.noRecordView.getVisibility());
    }
}
