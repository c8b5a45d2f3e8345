// Stand-in for the unserved material-intro library: told when the navigation policy refuses a move.
package com.heinrichreimersoftware.materialintro.a;

public interface d {
    /** The move from position in direction (1 forward, -1 back) was refused. */
    void a(int position, int direction);
}
