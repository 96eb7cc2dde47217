// Stand-in for the Easemob IM SDK's com.easemob.chat.EMMessage; travels through the stand-in
// server's IM relay as JSON (msgId, from, to, type, body, attrs, chatType, time).
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
	public enum Type {
		TXT, CMD
	}

	public enum ChatType {
		Chat, GroupChat, ChatRoom
	}

	String msgId = UUID.randomUUID().toString();
	String from;
	String to;
	long msgTime = System.currentTimeMillis();
	private Type type;
	private ChatType chatType = ChatType.Chat;
	private MessageBody body;
	private final Map<String, Object> attributes = new HashMap<>();
	private boolean delivered;
	private boolean acked;

	/**
	 * Leaves from null; the SDK fills in the sender from the logged-in account when it creates a
	 * send message, so here from is set only by package code or by fromJson.
	 */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage();
		message.type = type;
		return message;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public void setReceipt(String username) {
		to = username;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public void setAttribute(String name, boolean value) {
		attributes.put(name, value);
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		Object value = attributes.get(name);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	public void setAcked(boolean acked) {
		this.acked = acked;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("msgId", msgId).put("from", from).put("to", to)
				.put("type", type.name()).put("body", body.content())
				.put("attrs", new JSONObject(attributes)).put("chatType", chatType.name())
				.put("time", msgTime);
	}

	static EMMessage fromJson(JSONObject json) throws JSONException {
		EMMessage message = createSendMessage(Type.valueOf(json.getString("type")));
		message.msgId = json.getString("msgId");
		message.from = json.getString("from");
		message.to = json.getString("to");
		message.msgTime = json.optLong("time", message.msgTime);
		message.chatType = ChatType.valueOf(json.optString("chatType", "Chat"));
		String content = json.getString("body");
		message.body = message.type == Type.CMD ? new CmdMessageBody(content) : new TextMessageBody(content);
		JSONObject attrs = json.optJSONObject("attrs");
		if (attrs != null) {
			for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
				String key = keys.next();
				message.attributes.put(key, attrs.get(key));
			}
		}
		return message;
	}

	@Override
	public String toString() {
		return "msg{from:" + from + ", to:" + to + " body:" + body + "}";
	}
}
