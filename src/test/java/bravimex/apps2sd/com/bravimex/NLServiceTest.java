/*
 * Robolectric tests drive NLService the way the system would, checking rule matching, delayed
 * removal, logging and rule reloads. Rules are saved to the database before the service is set up.
 * Each notification is added to the shadow service's active list and then handed to
 * onNotificationPosted. Whether it is still active afterwards shows whether a rule removed it.
 * Tests that go through MainActivity collect the services the activity started and replay them
 * into the running service through onStartCommand.
 */
package bravimex.apps2sd.com.bravimex;

import static bravimex.apps2sd.com.bravimex.MainActivityTest.fill;
import static bravimex.apps2sd.com.bravimex.MainActivityTest.idle;
import static bravimex.apps2sd.com.bravimex.MainActivityTest.latestDialog;
import static bravimex.apps2sd.com.bravimex.MainActivityTest.press;
import static bravimex.apps2sd.com.bravimex.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

import apps2sd.bravimex.R;
import unnamed.AppRule;
import unnamed.LogEntry;
import unnamed.TextUtil;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {
    Application app;
    NLService service;
    int id;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask inline on the calling thread, so database work started by the
        // service or activity has finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Closes the database handle obtained through TextUtil once each test is done.
        TextUtil.getDatabase(app).close();
    }

    /** Posts a notification to the service as the system does and returns its key. */
    String post(String packageName, String title, String text) {
        // Pre-incrementing id gives every post its own notification id, so keys never collide and
        // an earlier notification is never replaced.
        String key = shadowOf(service).addActiveNotification(packageName, ++id,
                new NotificationCompat.Builder(app, "c").setContentTitle(title).setContentText(text).build());
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            // Only the notification just added is delivered; earlier ones still active are not
            // posted a second time.
            if (sbn.getKey().equals(key)) service.onNotificationPosted(sbn);
        }
        return key;
    }

    boolean active(String key) {
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) return true;
        }
        return false;
    }

    /** Hands the services that the app started to the running service. */
    void deliverStartedServices() {
        Intent intent;
        // Drains the queue until it returns null, so an activity that started several services has
        // all of them delivered in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    @Test
    public void removesMatchingNotificationsAfterTheRuleDelay() {
        TextUtil.getDatabase(app).saveRule(new AppRule(1, "", "com.example.mail", "sale \\d+%", 0));
        // The last argument is 3, and the chat notification below is still active at 2900 ms but
        // gone at 3100 ms, so it acts as a removal delay in seconds.
        TextUtil.getDatabase(app).saveRule(new AppRule(2, "", "com.example.chat", "", 3));
        // The pattern is not a valid regex; the bad-package post below must stay active instead of
        // being removed or throwing.
        TextUtil.getDatabase(app).saveRule(new AppRule(3, "", "com.example.bad", "([", 0));
        // An empty package makes this rule apply to every package, with its pattern tested against
        // the title.
        TextUtil.getDatabase(app).saveRule(new AppRule(4, "", "", "^urgent", 0));
        service = Robolectric.setupService(NLService.class);

        assertFalse(active(post("com.example.mail", "Weekend", "sale 20% today")));
        assertTrue(active(post("com.example.mail", "Hello", "see you")));
        assertFalse(active(post("com.example.news", "urgent news", "")));
        // Same text as the removed mail post, but the mail rule is limited to its own package, so
        // this one stays.
        assertTrue(active(post("com.example.other", "Weekend", "sale 20% today")));
        assertTrue(active(post("com.example.bad", "([", "([")));
        String chat = post("com.example.chat", "Bob", "hi");
        // 2900 ms is just short of the 3000 ms delay; the extra 200 ms then passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(active(chat));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(active(chat));
    }

    MenuItem logItem(MainActivity activity) {
        // Rebuilding the menu and idling makes the checked state reflect the current setting, not
        // whatever the menu showed when first built.
        activity.invalidateOptionsMenu();
        idle();
        return activity.<android.support.v7.widget.Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.action_log_notification);
    }

    @Test
    public void logsRemovedNotificationsUntilTheMenuTurnsLoggingOff() {
        // An empty pattern removes every notification from this package.
        TextUtil.getDatabase(app).saveRule(new AppRule(1, "", "com.example.mail", "", 0));
        service = Robolectric.setupService(NLService.class);
        MainActivity activity = start();
        post("com.example.mail", "Weekend", "sale 20% today");
        post("com.example.chat", "Bob", "hi");
        List<LogEntry> logs = TextUtil.getDatabase(app).getLogs();
        assertEquals(1, logs.size());
        assertEquals("com.example.mail", logs.get(0).getPackageName());
        assertEquals("Weekend", logs.get(0).getTitle());
        assertEquals("sale 20% today", logs.get(0).getMessage());

        MenuItem item = logItem(activity);
        assertTrue(item.isChecked());
        // Drops services started while the activity launched, so only the intent sent by the menu
        // toggle is delivered.
        shadowOf(app).clearStartedServices();
        activity.onOptionsItemSelected(item);
        deliverStartedServices();
        // The notification is still removed, but with logging off the log count stays at 1.
        assertFalse(active(post("com.example.mail", "Later", "not logged")));
        assertEquals(1, TextUtil.getDatabase(app).getLogs().size());
        // A newly started activity also shows logging off, so the setting outlives the activity
        // that changed it.
        assertFalse(logItem(start()).isChecked());
    }

    @Test
    public void usesARuleAddedOnTheMainScreenAfterTypeTwo() {
        service = Robolectric.setupService(NLService.class);
        MainActivity activity = start();
        assertTrue(active(post("com.example.mail", "Weekend", "sale")));
        activity.addButton.performClick();
        idle();
        // Only the package is filled in; with empty text fields the new rule removes every
        // notification from that package.
        fill(latestDialog(), "com.example.mail", "", "");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The running service learns of the new rule only through the intent the activity started.
        deliverStartedServices();
        assertFalse(active(post("com.example.mail", "Weekend", "sale")));
    }
}
