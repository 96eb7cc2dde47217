// Stand-in for the Easemob IM SDK's com.easemob.chat.EMChatOptions.
package com.easemob.chat;

public class EMChatOptions {
	private boolean chatroomOwnerLeave = true;

	public void allowChatroomOwnerLeave(boolean allow) {
		chatroomOwnerLeave = allow;
	}
}
