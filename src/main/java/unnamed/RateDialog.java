/*
 * Keeps its state in the private "rate_dialog" preferences: the start count, the start of the
 * waiting period and the "later" and "done" flags. Call setConditions before showIfNeeded, because
 * unset thresholds are 0 and the prompt would show on the very first start. Rate and No, thanks
 * set "done" and end prompting for good. Later, or dismissing the dialog, restarts the clock and
 * the count and switches to the after-later thresholds.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

/**
 * Asks the user to rate the app once the conditions set by setConditions hold. Starts, the time of
 * the first start (or of the last "later") and the user's answer are kept in SharedPreferences.
 */
public class RateDialog implements AlertDialogFragment.DialogCallback {
    private static final String PREFERENCES = "rate_dialog";
    /**
     * Milliseconds in one day: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final FragmentActivity activity;
    private final SharedPreferences preferences;
    private String title;
    private String message;
    private String footerText;
    private int daysUntilPrompt;
    private int startsUntilPrompt;
    private int daysAfterLater;
    private int startsAfterLater;

    public RateDialog(FragmentActivity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The message is read as HTML.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    /**
     * Days since the first start and starts before the first prompt, then days and starts since
     * "later" before the next one.
     */
    public void setConditions(int daysUntilPrompt, int startsUntilPrompt, int daysAfterLater, int startsAfterLater) {
        this.daysUntilPrompt = daysUntilPrompt;
        this.startsUntilPrompt = startsUntilPrompt;
        this.daysAfterLater = daysAfterLater;
        this.startsAfterLater = startsAfterLater;
    }

    /**
     * Counts this start and shows the prompt when its conditions hold and the user has neither
     * rated nor declined.
     */
    public void showIfNeeded() {
        long now = System.currentTimeMillis();
        // The first call stores now; later calls keep the stored value until onNeutral resets it.
        long since = preferences.getLong("since", now);
        // Counted and saved before the "done" check, so starts keep counting after the user has
        // answered.
        int starts = preferences.getInt("starts", 0) + 1;
        preferences.edit().putLong("since", since).putInt("starts", starts).apply();
        if (preferences.getBoolean("done", false)) {
            return;
        }
        boolean later = preferences.getBoolean("later", false);
        // Days are compared in milliseconds. Example with daysUntilPrompt 3 and startsUntilPrompt
        // 2: the second start, 3 days after the first, gives 3*DAY >= 3*DAY and 2 >= 2, so the
        // prompt shows.
        if (now - since >= (later ? daysAfterLater : daysUntilPrompt) * DAY
                && starts >= (later ? startsAfterLater : startsUntilPrompt)) {
            // The footer is joined by two HTML line breaks; with no footer the message is used
            // alone.
            String text = TextUtil.isEmpty(footerText) ? message : message + "<br/><br/>" + footerText;
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setup(0, title, text, "Rate", "Later", "No, thanks", this);
            // The "rate_dialog" tag lets the prompt be found again in the fragment manager.
            dialog.show(activity.getSupportFragmentManager(), "rate_dialog");
        }
    }

    @Override
    public void onPositive() {
        // "done" is saved before the store page opens, so the prompt never returns.
        preferences.edit().putBoolean("done", true).apply();
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    @Override
    public void onNeutral() {
        // Later resets the count to 0, and the next showIfNeeded adds 1, so the count after Later
        // starts again from 1.
        preferences.edit().putBoolean("later", true).putLong("since", System.currentTimeMillis())
                .putInt("starts", 0).apply();
    }

    @Override
    public void onNegative() {
        preferences.edit().putBoolean("done", true).apply();
    }

    @Override
    public void onCancel() {
        // Dismissing the dialog without a button counts as Later.
        onNeutral();
    }
}
