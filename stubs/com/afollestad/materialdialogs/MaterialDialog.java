// Stand-in for the unserved material-dialogs library: the dialog handed to button callbacks.
package com.afollestad.materialdialogs;

import android.content.DialogInterface;

public class MaterialDialog {

    /** Button callback: receives the dialog and the button pressed. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final DialogInterface dialog;

    public MaterialDialog(DialogInterface dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
