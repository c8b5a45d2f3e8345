// Stand-in for the unserved MaterialStyledDialogs library: a titled dialog with icon, description and
// two buttons, built on the framework AlertDialog.
package com.github.javiersantos.materialstyleddialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class MaterialStyledDialog {

    private final AlertDialog dialog;

    MaterialStyledDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private int titleRes;
        private CharSequence description;
        private Integer iconRes;
        private int positiveRes;
        private int negativeRes;
        private boolean cancelable = true;
        private MaterialDialog.SingleButtonCallback onPositive;
        private MaterialDialog.SingleButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setDescription(int descriptionRes) {
            this.description = context.getText(descriptionRes);
            return this;
        }

        public Builder setIcon(Integer iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setPositiveText(int positiveTextRes) {
            this.positiveRes = positiveTextRes;
            return this;
        }

        public Builder setNegativeText(int negativeTextRes) {
            this.negativeRes = negativeTextRes;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            this.cancelable = cancelable.booleanValue();
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback onPositive) {
            this.onPositive = onPositive;
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback onNegative) {
            this.onNegative = onNegative;
            return this;
        }

        /** Builds the dialog, shows it and returns it. */
        public MaterialStyledDialog show() {
            // Built as a plain framework AlertDialog, without the library's coloured header and
            // the large icon drawn in it; here the icon is only the title icon.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(description)
                    .setCancelable(cancelable);
            if (titleRes != 0) builder.setTitle(titleRes);
            if (iconRes != null) builder.setIcon(iconRes.intValue());
            if (positiveRes != 0) builder.setPositiveButton(positiveRes, listener(onPositive, DialogAction.POSITIVE));
            if (negativeRes != 0) builder.setNegativeButton(negativeRes, listener(onNegative, DialogAction.NEGATIVE));
            AlertDialog dialog = builder.create();
            dialog.show();
            return new MaterialStyledDialog(dialog);
        }

        private static DialogInterface.OnClickListener listener(final MaterialDialog.SingleButtonCallback callback, final DialogAction action) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each click hands the callback a new MaterialDialog that wraps the
                    // AlertDialog and offers dismiss only.
                    if (callback != null) callback.onClick(new MaterialDialog(dialog), action);
                }
            };
        }
    }
}
