/*
 * Robolectric tests of the Logs screen. Each test writes logs straight into the shared database,
 * opens Logs from the main menu, and reads the day spinner and the list rows as flat strings for
 * comparison. AsyncTasks run inline, and idle() delivers their results through the main looper.
 */
package bravimex.apps2sd.com.bravimex;

import static bravimex.apps2sd.com.bravimex.MainActivityTest.app;
import static bravimex.apps2sd.com.bravimex.MainActivityTest.idle;
import static bravimex.apps2sd.com.bravimex.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import apps2sd.bravimex.R;
import unnamed.RuleDatabase;
import unnamed.TextUtil;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    Application application;
    RuleDatabase db;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Background work runs on the calling thread, but its results still need idle() to reach
        // the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = TextUtil.getDatabase(application);
    }

    @After
    public void tearDown() {
        // Closing lets the next test's getDatabase open a new database for its application.
        db.close();
    }

    /**
     * Local time, so formatTime shows the same hour; minutes and seconds are zeroed, but
     * milliseconds keep the current value because set does not clear them.
     */
    static long at(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    void storeThreeLogs() {
        // Only the mail package is installed; the "gone" package has no label, so its rows show
        // the package name.
        shadowOf(application.getPackageManager()).installPackage(app("com.example.mail", "Mail"));
        // Inserted out of time order, so the assertions check the screen's sorting, not the
        // insertion order.
        db.insertLog(at(10, 18), "com.example.gone", "Evening", "late");
        db.insertLog(at(9, 12), "com.example.mail", "Noon", "yesterday");
        db.insertLog(at(10, 9), "com.example.mail", "Morning", "early");
    }

    /**
     * Opens Logs the way a user does: a menu click on the main screen, then a check that the
     * started intent targets Logs.
     */
    static Logs open() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_view_logs);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Logs.class.getName(), intent.getComponent().getClassName());
        Logs logs = Robolectric.buildActivity(Logs.class, intent).setup().get();
        idle();
        return logs;
    }

    /**
     * Each entry ends with ";", and the selected one is prefixed with "*".
     */
    static String days(Logs logs) {
        Spinner spinner = logs.findViewById(R.id.date);
        String days = "";
        for (int i = 0; i < spinner.getCount(); i++) {
            days += (i == spinner.getSelectedItemPosition() ? "*" : "") + spinner.getItemAtPosition(i) + ";";
        }
        return days;
    }

    static String rows(Logs logs) {
        ListView list = logs.findViewById(R.id.listView);
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.name, R.id.title, R.id.message}) {
                rows += ((TextView) row.findViewById(id)).getText() + "|";
            }
            // "When: " is 6 characters, so 19 keeps the date and the hour and drops minutes and
            // seconds.
            rows += ((TextView) row.findViewById(R.id.time)).getText().toString().substring(0, 19) + ";";
        }
        return rows;
    }

    static void select(Logs logs, int position) {
        logs.<Spinner>findViewById(R.id.date).setSelection(position);
        // Idles so the reload triggered by the new selection is shown.
        idle();
    }

    @Test
    public void listsLogsByDayNewestFirstAndBackCloses() {
        storeThreeLogs();
        Logs logs = open();
        // "Show all" comes first, then days newest first, and the newest day is selected on
        // opening.
        assertEquals("Show all;*2026-03-10;2026-03-09;", days(logs));
        // Within one day the earlier log (9 o'clock) is listed before the later one (18 o'clock).
        assertEquals("App: Mail|Title: Morning|Message: early|When: 2026-03-10 09;"
                + "App: com.example.gone|Title: Evening|Message: late|When: 2026-03-10 18;", rows(logs));
        select(logs, 0);
        assertEquals("App: Mail|Title: Morning|Message: early|When: 2026-03-10 09;"
                + "App: com.example.gone|Title: Evening|Message: late|When: 2026-03-10 18;"
                + "App: Mail|Title: Noon|Message: yesterday|When: 2026-03-09 12;", rows(logs));

        // The navigation button is an ImageButton child of the toolbar; clicking it must finish
        // the screen.
        ViewGroup toolbar = logs.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(logs.isFinishing());
    }

    @Test
    public void removeCurrentRemovesTheSelectedDayOrEveryLog() {
        storeThreeLogs();
        Logs logs = open();
        // With the newest day selected, its two logs go; one log and one day remain.
        shadowOf(logs).clickMenuItem(R.id.action_remove_current);
        idle();
        assertEquals(1, db.getLogs().size());
        assertEquals("Show all;*2026-03-09;", days(logs));
        db.insertLog(at(11, 8), "com.example.mail", "Next", "day");
        // Reopened so the spinner picks up the day added after the first opening.
        logs = open();
        // Position 0 is "Show all", so removing the current selection deletes every log.
        select(logs, 0);
        shadowOf(logs).clickMenuItem(R.id.action_remove_current);
        idle();
        assertTrue(db.getLogs().isEmpty());
        assertEquals(View.VISIBLE, logs.findViewById(R.id.noRecord).getVisibility());
        assertEquals(View.GONE, logs.findViewById(R.id.content).getVisibility());

        db.insertLog(at(11, 8), "com.example.mail", "Next", "day");
        // The screen still lists no day, so this removal deletes nothing and the newly added log
        // remains.
        shadowOf(logs).clickMenuItem(R.id.action_remove_current);
        assertEquals(1, db.getLogs().size());
    }

    @Test
    public void removeAllEmptiesTheTable() {
        storeThreeLogs();
        Logs logs = open();
        shadowOf(logs).clickMenuItem(R.id.action_remove_all);
        idle();
        assertTrue(db.getLogs().isEmpty());
        assertEquals(View.VISIBLE, logs.findViewById(R.id.noRecord).getVisibility());
        // With no logs the spinner is empty, without even "Show all".
        assertEquals("", days(logs));
    }
}
