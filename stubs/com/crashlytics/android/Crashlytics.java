// Stand-in for the unserved Crashlytics kit: a plain kit object handed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
