/*
 * Cancels posted notifications that match a stored rule and records each removal in the log table
 * while logging is on. Rules and the logging flag are cached in fields: onCreate loads them, and
 * later start commands refresh them. onNotificationPosted reads the title and text, checks the
 * rules in order through matches, and acts on the first match only. That rule's cancel-and-log
 * step then runs at once or later on the main-thread handler.
 */
package bravimex.apps2sd.com.bravimex;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import unnamed.AppRule;
import unnamed.TextUtil;

/**
 * Removes each posted notification that a rule matches, after the rule's delay, and logs it while
 * logging is on. MainActivity sends type 2 after the rules change and type 3 with "state" when
 * logging is switched.
 */
public class NLService extends NotificationListenerService {
    /**
     * Replaced as a whole by onStartCommand and never edited in place; the list order decides
     * which rule wins when several match.
     */
    private List<AppRule> rules;
    /**
     * Read when a removal actually runs, not when the notification arrives, so switching logging
     * off during a delay also stops logging of removals already waiting.
     */
    private boolean logNotifications;
    /**
     * Delayed removals wait in this main-looper queue; nothing removes them, so a waiting removal
     * still runs after its rule is deleted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        rules = TextUtil.getRules(getApplicationContext());
        // Logging stays on when the preference has never been written.
        logNotifications = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("pref_log_notification", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent, or one without "type", reads as 0 and changes nothing.
            int type = intent.getIntExtra("type", 0);
            if (type == 2) {
                rules = TextUtil.getRules(getApplicationContext());
            } else if (type == 3) {
                // Without a "state" extra the current setting is kept.
                logNotifications = intent.getBooleanExtra("state", logNotifications);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        // Kept final so the delayed Runnable logs the text as posted, even if the same
        // notification is later updated.
        final String title = getText(extras, Notification.EXTRA_TITLE);
        final String text = getText(extras, Notification.EXTRA_TEXT);
        for (AppRule rule : rules) {
            if (matches(rule, sbn.getPackageName(), title, text)) {
                Runnable remove = new Runnable() {
                    @Override
                    public void run() {
                        cancelNotification(sbn.getKey());
                        if (logNotifications) {
                            // The log stores the post time, not the removal time; with a 5 second
                            // delay the logged time is 5 seconds before the cancel.
                            TextUtil.getDatabase(getApplicationContext())
                                    .insertLog(sbn.getPostTime(), sbn.getPackageName(), title, text);
                        }
                    }
                };
                // Delay is in seconds and 1000L keeps the product long: 5 becomes 5000 ms. Zero or
                // negative delays remove on the calling thread at once.
                if (rule.getDelay() > 0) handler.postDelayed(remove, rule.getDelay() * 1000L);
                else remove.run();
                // Stops after the first match, so a notification that several rules match is
                // cancelled and logged only once.
                return;
            }
        }
    }

    private static String getText(Bundle extras, String key) {
        CharSequence value = extras == null ? null : extras.getCharSequence(key);
        // A missing bundle or extra gives "", so the regex still runs against a non-null string.
        return value == null ? "" : value.toString();
    }

    /**
     * An empty package name or message matches any; the message is a regex found in the title or
     * the text. A regex that does not compile matches nothing.
     */
    private static boolean matches(AppRule rule, String packageName, String title, String text) {
        // The package name must match exactly and with the same case.
        if (!TextUtil.isEmpty(rule.getPackageName()) && !rule.getPackageName().equals(packageName)) {
            return false;
        }
        if (TextUtil.isEmpty(rule.getRegex())) {
            return true;
        }
        try {
            // The pattern is compiled again for every rule on every notification.
            Pattern pattern = Pattern.compile(rule.getRegex());
            // find() looks for the pattern anywhere, so "promo" matches a title "Big promo today";
            // the title is tried before the text.
            return pattern.matcher(title).find() || pattern.matcher(text).find();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
