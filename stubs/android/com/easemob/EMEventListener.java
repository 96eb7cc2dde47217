// Stand-in for the Easemob IM SDK's com.easemob.EMEventListener.
package com.easemob;

public interface EMEventListener {
	void onEvent(EMNotifierEvent event);
}
