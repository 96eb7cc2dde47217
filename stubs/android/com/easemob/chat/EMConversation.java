// Stand-in for the Easemob IM SDK's com.easemob.chat.EMConversation: one peer's messages in
// memory, with the ids of the received ones not yet read.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EMConversation {
	public enum EMConversationType {
		Chat, GroupChat, ChatRoom
	}

	private final String username;
	private final List<EMMessage> messages = new ArrayList<>();
	private final Set<String> unread = new HashSet<>();

	EMConversation(String username) {
		this.username = username;
	}

	public String getUserName() {
		return username;
	}

	public EMConversationType getType() {
		// Always Chat in this stub, whatever the conversation; the SDK reports each conversation's
		// own type, such as GroupChat for a group.
		return EMConversationType.Chat;
	}

	public synchronized void addMessage(EMMessage message) {
		messages.add(message);
	}

	synchronized void addReceived(EMMessage message) {
		messages.add(message);
		unread.add(message.getMsgId());
	}

	public synchronized void removeMessage(String msgId) {
		unread.remove(msgId);
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).getMsgId().equals(msgId)) {
				messages.remove(i);
			}
		}
	}

	public synchronized void markMessageAsRead(String msgId) {
		unread.remove(msgId);
	}

	public synchronized void markAllMessagesAsRead() {
		unread.clear();
	}

	public synchronized int getUnreadMsgCount() {
		return unread.size();
	}

	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<>(messages);
	}
}
