// Stand-in for the unserved Crashlytics kit: a plain kit object handed to io.a.a.a.c_2.
package com.a.a;

public class a_2 {
}
