/*
 * Shows one alert dialog built from an icon, title, message and three button labels stored by
 * setup, and passes button presses and cancellation to a DialogCallback. setup has to run before
 * the dialog is created, because onCreateDialog reads the stored fields. The fields are never
 * written to the saved state. The instance is retained across configuration changes, so the setup
 * values are still there when the dialog is rebuilt. The fragment registers itself as both click
 * and cancel listener, so every button press reaches onClick and a cancel reaches onCancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    /**
     * Drawable resource id for the title icon; 0, the default, means onCreateDialog sets no icon.
     */
    private int iconRes;
    private DialogCallback callback;
    private String message;
    private String negativeText;
    private String neutralText;
    private String positiveText;
    private String title;

    /**
     * Only stores the values; nothing is shown until the dialog is created. A null callback leaves
     * presses and cancel with no handler to reach.
     */
    public void setup(int iconRes, String title, String message, String positiveText, String neutralText, String negativeText, DialogCallback callback) {
        this.iconRes = iconRes;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.neutralText = neutralText;
        this.negativeText = negativeText;
        this.callback = callback;
    }

    public void onCancel(DialogInterface dialog) {
        // Exceptions from the callback are printed, not rethrown, so a failing callback cannot end
        // the dialog's event handling with an error.
        try {
            if (this.callback != null) {
                this.callback.onCancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        // which holds one of the DialogInterface button constants, and each maps to the matching
        // callback method. Any other value falls through with no action.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    if (this.callback != null) {
                        this.callback.onPositive();
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case DialogInterface.BUTTON_NEGATIVE:
                try {
                    if (this.callback != null) {
                        this.callback.onNegative();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case DialogInterface.BUTTON_NEUTRAL:
                try {
                    if (this.callback != null) {
                        this.callback.onNeutral();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Retaining the instance is what keeps the fields from setup alive, since no Bundle holds
        // them.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }

        builder.setTitle(title);
        // A non-empty message is parsed as HTML, so tags such as <b> are rendered; a null or empty
        // message goes to the builder unchanged.
        if (message != null && message.length() != 0) {
            builder.setMessage(Html.fromHtml(message));
        } else {
            builder.setMessage(message);
        }

        builder.setPositiveButton(positiveText, this);
        builder.setNeutralButton(neutralText, this);
        builder.setNegativeButton(negativeText, this);
        builder.setOnCancelListener(this);

        return builder.create();
    }

    public void onDestroyView() {
        Dialog dialog = getDialog();
        // With no dismiss message, dismissing the dialog as the view is torn down does not notify
        // the fragment, so a retained instance is not removed during a configuration change.
        if ((dialog != null) && (getRetainInstance())) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface DialogCallback {
        void onNeutral();

        void onPositive();

        void onNegative();

        void onCancel();
    }
}
