// Stand-in for the unserved material-intro library: told when the navigation policy refuses a move.
package com.heinrichreimersoftware.materialintro.app;

public interface OnNavigationBlockedListener {
    /** The move from position in direction (1 forward, -1 back) was refused. */
    void onNavigationBlocked(int position, int direction);
}
