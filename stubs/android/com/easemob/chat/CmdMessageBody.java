// Stand-in for the Easemob IM SDK's com.easemob.chat.CmdMessageBody.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}

	String content() {
		return action;
	}
}
