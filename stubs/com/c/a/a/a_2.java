// Stand-in for the unserved MaterialStyledDialogs library: a titled dialog with icon, description and
// two buttons, built on the framework AlertDialog.
package com.c.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.f;

public class a_2 {

    private final AlertDialog dialog;

    a_2(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /** Dismisses the dialog. */
    public void b() {
        dialog.dismiss();
    }

    public static class a_3 {
        private final Context context;
        private int titleRes;
        private CharSequence description;
        private Integer iconRes;
        private int positiveRes;
        private int negativeRes;
        private boolean cancelable = true;
        private f.k onPositive;
        private f.k onNegative;

        public a_3(Context context) {
            this.context = context;
        }

        public a_3 a(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public a_3 b(String description) {
            this.description = description;
            return this;
        }

        public a_3 b(int descriptionRes) {
            this.description = context.getText(descriptionRes);
            return this;
        }

        public a_3 a(Integer iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public a_3 d(int positiveTextRes) {
            this.positiveRes = positiveTextRes;
            return this;
        }

        public a_3 e(int negativeTextRes) {
            this.negativeRes = negativeTextRes;
            return this;
        }

        public a_3 a(Boolean cancelable) {
            this.cancelable = cancelable.booleanValue();
            return this;
        }

        public a_3 a(f.k onPositive) {
            this.onPositive = onPositive;
            return this;
        }

        public a_3 b(f.k onNegative) {
            this.onNegative = onNegative;
            return this;
        }

        /** Builds the dialog, shows it and returns it. */
        public a_2 b() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(description)
                    .setCancelable(cancelable);
            if (titleRes != 0) builder.setTitle(titleRes);
            if (iconRes != null) builder.setIcon(iconRes.intValue());
            if (positiveRes != 0) builder.setPositiveButton(positiveRes, listener(onPositive, b_2.POSITIVE));
            if (negativeRes != 0) builder.setNegativeButton(negativeRes, listener(onNegative, b_2.NEGATIVE));
            AlertDialog dialog = builder.create();
            dialog.show();
            return new a_2(dialog);
        }

        private static DialogInterface.OnClickListener listener(final f.k callback, final b_2 action) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) callback.a(new f(dialog), action);
                }
            };
        }
    }
}
