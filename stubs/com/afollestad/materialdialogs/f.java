// Stand-in for the unserved material-dialogs library: the dialog handed to button callbacks.
package com.afollestad.materialdialogs;

import android.content.DialogInterface;

public class f {

    /** Button callback: receives the dialog and the button pressed. */
    public interface k {
        void a(f dialog, b_2 action);
    }

    private final DialogInterface dialog;

    public f(DialogInterface dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
