// Stand-in for the unserved material-dialogs library: the dialog button that was pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
    /**
     * The library's enum also has NEUTRAL; this stub has only these two.
     */
    POSITIVE, NEGATIVE
}
