/*
 * Peer-call operations both call screens use: send a refusal, and show the caller's or callee's
 * picture and text.
 */
package com.telvivan.phone.wxb.api.qav.activity;

import android.widget.ImageView;
import android.widget.TextView;

public interface IVideoCall {
	
	void refuse(String peerIdentifier);
	
	void initCallerID(ImageView pic, TextView info, String peerIdentifier);
	
	void initCalledID(ImageView pic, TextView info, String peerIdentifier);
	
}
