package com.syrafen.ezscreencorder.utilities;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.service.RecorderSettings;
import com.syrafen.ezscreencorder.ui.ServiceTipManager;

/**
 * Shows the tips not yet seen; each bit of the tip record is one tip still to show.
 */
public class ServiceTipDispatcher {

    public static void dispatch(RecorderSettings settings, ServiceTipManager tipManager) {
        // The record is read once; bits for other tips are left as they are.
        int record = settings.getTipRecord();
        // bit 0: the first-use tip, tap the bubble to open the menu
        if ((record & 1) != 0) {
            tipManager.showTip(R.string.tip_open_menu);
            // Clearing the bit means the tip shows only once. Example: record 0b101 becomes 0b100.
            settings.setTipRecord(record & ~1);
        }
    }
}
