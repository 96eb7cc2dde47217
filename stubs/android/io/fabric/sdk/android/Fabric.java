// Stand-in for Fabric's io.fabric.sdk.android.Fabric: no crash reporting service, so the kits are not started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Object... kits) {
	}
}
