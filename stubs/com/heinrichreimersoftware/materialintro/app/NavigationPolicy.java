// Stand-in for the unserved material-intro library: the navigation policy an intro activity asks
// before it leaves a slide.
package com.heinrichreimersoftware.materialintro.app;

public interface NavigationPolicy {
    /** May the intro move forward from the slide at this position? */
    boolean canGoForward(int position);

    /** May the intro move back from the slide at this position? */
    boolean canGoBackward(int position);
}
