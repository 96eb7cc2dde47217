/*
 * Shared string keys: placeholder usernames for list items, an intent extra name and message
 * attribute names for call records.
 */
package com.telvivan.phone.wxb.api.im;

public class Constant {
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    /**
     * 群聊
     */
    public static final String GROUP_USERNAME = "item_groups";

    /**
     * 聊天室
     */
    public static final String CHAT_ROOM = "item_chatroom";

    /**
     * IMSDKHelper puts this key as a true boolean extra when it starts MainActivity after the
     * current account is removed.
     */
    public static final String ACCOUNT_REMOVED = "account_removed";

    /**
     * 消息扩展属性——语音通话记录
     */
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    /**
     * 消息扩展属性——视频通话记录
     */
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
}
