// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics kit, handed to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
