package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/**
 * An AlertDialog built through {@link Builder}. A button press calls that button's callbacks and
 * then closes the dialog, unless the builder set autoDismiss(false).
 */
public class AppDialog extends AlertDialog {
    private final Builder builder;

    protected AppDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setTitle(builder.title);
        if (builder.content != null) {
            setMessage(builder.content);
        }
        if (builder.customView != null) {
            setView(builder.customView);
        }
        setCancelable(builder.cancelable);
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, (OnClickListener) null);
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (OnClickListener) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons exist from here on. Their own listeners would always dismiss the dialog, so
        // they are replaced.
        listen(getButton(BUTTON_POSITIVE), DialogButton.POSITIVE);
        listen(getButton(BUTTON_NEGATIVE), DialogButton.NEGATIVE);
    }

    private void listen(Button button, final DialogButton which) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (which == DialogButton.POSITIVE) {
                    if (builder.onPositive != null) builder.onPositive.onClick(AppDialog.this, which);
                    if (builder.callback != null) builder.callback.onPositive(AppDialog.this);
                } else if (builder.onNegative != null) {
                    builder.onNegative.onClick(AppDialog.this, which);
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
    }

    public interface ButtonClickCallback {
        void onClick(@NonNull AppDialog dialog, @NonNull DialogButton which);
    }

    public static abstract class ButtonCallback {
        public void onPositive(AppDialog dialog) {
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private View customView;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private boolean cancelable = true;
        private boolean autoDismiss = true;
        private ButtonClickCallback onPositive;
        private ButtonClickCallback onNegative;
        private ButtonCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * wrapInScrollView is accepted for the callers; the view is shown as it is.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder onPositive(ButtonClickCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(ButtonClickCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public AppDialog show() {
            AppDialog dialog = new AppDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
