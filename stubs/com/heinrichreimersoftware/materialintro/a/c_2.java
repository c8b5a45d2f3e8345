// Stand-in for the unserved material-intro library: the navigation policy an intro activity asks
// before it leaves a slide.
package com.heinrichreimersoftware.materialintro.a;

public interface c_2 {
    /** May the intro move forward from the slide at this position? */
    boolean a(int position);

    /** May the intro move back from the slide at this position? */
    boolean b(int position);
}
