/*
 * Extends HXSDKHelper with its own SDK options, a notifier that honours per-chat mute lists, the
 * model, and handlers that open MainActivity on a connection conflict or account removal. A global
 * event listener routes SDK message events: while activityList is empty it raises notifications,
 * it deletes messages carrying the boolean CMD attribute from local conversations, it answers PING
 * control messages, and it turns RESPONSE texts into network states in the online map. checkOnline
 * and setOnline share onlineCallBack, offlineRunnable and the handler: a ping starts a 60-second
 * timeout that marks the user offline unless setOnline cancels it first.
 */
package com.telvivan.phone.wxb.api.im;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.telvivan.phone.wxb.api.hx.activity.ChatActivity;
import com.telvivan.phone.wxb.api.hx.applib.HXNotifier;
import com.telvivan.phone.wxb.api.hx.applib.HXSDKHelper;
import com.telvivan.phone.wxb.api.hx.applib.HXSDKModel;
import com.telvivan.phone.wxb.api.hx.domain.User;
import com.telvivan.phone.wxb.api.hx.receiver.CallReceiver;
import com.telvivan.phone.wxb.ui.main.MainActivity;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.EMLog;
import com.easemob.util.EasyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMSDKHelper extends HXSDKHelper {
    private static final String TAG = "DemoHXSDKHelper";
    private CallReceiver callReceiver;
    /**
     * Network-state codes kept per user in online: setOnline writes the 3G, WIFI or LAN code taken
     * from a RESPONSE text, and the checkOnline timeout writes IS_OFFLINE.
     */
    public static final int CHECKING = 0;
    public static final int IS_3G_ONLINE = 1;
    public static final int IS_WIFI_ONLINE = 2;
    public static final int IS_LAN_ONLINE = 3;
    public static final int IS_OFFLINE = -1;

    /**
     * Static, so the last known state per username is shared by every instance; a user never
     * checked has no entry and get returns null.
     */
    public static Map<String, Integer> online = new HashMap<>();
    /**
     * Holds at most one pending callback per username; a second checkOnline for the same user
     * overwrites it, and setOnline removes it after calling onSuccess.
     */
    private Map<String, EMCallBack> onlineCallBack = new HashMap<>();
    /**
     * Timeout runnables keyed by username, looked up by setOnline so it can cancel the pending
     * offline report.
     */
    private Map<String,Runnable> offlineRunnable = new HashMap<>();
    /**
     * Built with the Looper of the thread that constructs the helper, so the checkOnline timeout
     * runs on that thread.
     */
    Handler handler = new Handler();


    protected EMEventListener eventListener = null;

    /**
     * 用来记录foreground Activity
     */
    private List<Activity> activityList = new ArrayList<Activity>();

    /**
     * The newest activity goes to index 0 and duplicates are ignored; the event listener treats an
     * empty list as the app being in the background.
     */
    public void pushActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(0, activity);
        }
    }
    /**
     * Removing an activity that is not in the list has no effect; once every pushed activity is
     * popped, new messages raise notifications again.
     */
    public void popActivity(Activity activity) {
        activityList.remove(activity);
    }

    @Override
    protected void initHXOptions() {
        super.initHXOptions();
        System.out.println("IMSDK Helper invoke");
        // you can also get EMChatOptions to set related SDK options
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        // Copies the model's chat-room-owner-leave flag into the SDK's chat options.
        options.allowChatroomOwnerLeave(getModel().isChatroomOwnerLeaveAllowed());
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Registers the global event listener first, then the CallReceiver on the application
        // context for the SDK's incoming-call broadcast action.
        initEventListener();
        callReceiver = new CallReceiver();
        appContext.registerReceiver(callReceiver, new IntentFilter(EMChatManager.getInstance().getIncomingCallBroadcastAction()));
    }
    /**
     * 全局事件监听
     */
    protected void initEventListener() {
        eventListener = new EMEventListener() {
            @Override
            public void onEvent(EMNotifierEvent event) {
                // Events whose data is neither an EMMessage nor the offline batch's list are ignored.
                if (event.getData() instanceof EMMessage || event.getData() instanceof List) {
                    // Set to null when the data is a List, as EventOfflineMessage delivers; the
                    // offline branch reads the List instead.
                    EMMessage message = event.getData() instanceof EMMessage ? (EMMessage) event.getData() : null;
                    System.out.println("receive  event : " + event.getEvent() + ",id : " + (message == null ? "" : message.getMsgId()));
                    switch (event.getEvent()) {

                        case EventNewMessage: // 普通消息

                            // A notification is raised only when no activity is tracked and the
                            // message lacks the CMD attribute, so ping and response traffic never
                            // reaches the status bar.
                            if (activityList.size() <= 0 && !message.getBooleanAttribute("CMD", false)) {
                                //应用在后台，不需要刷新UI,通知栏提示新消息
                                IMSDKHelper.getInstance().getNotifier()
                                        .onNewMsg(message);
                            }

                            if (message.getType() == EMMessage.Type.TXT) {
                                TextMessageBody txtBody = (TextMessageBody) message.getBody();
                                String[] s = txtBody.getMessage().split("####");
                                // Presence replies are texts of exactly four ####-separated parts
                                // with RESPONSE second; for "a####RESPONSE####WIFI####b" the split
                                // gives four parts, s[2] is WIFI, and the sender is stored as
                                // IS_WIFI_ONLINE. Any other third part records no state, but the
                                // message is still deleted.
                                if (s.length == 4&&s[1].equalsIgnoreCase("RESPONSE")) {

                                    if (s[2].equals("3G")) {
                                        setOnline(message.getFrom(), IS_3G_ONLINE);
                                    } else if (s[2].equals("WIFI")) {
                                        setOnline(message.getFrom(), IS_WIFI_ONLINE);
                                    } else if (s[2].equals("LAN")) {
                                        setOnline(message.getFrom(), IS_LAN_ONLINE);
                                    }
                                    // The reply is marked read and then removed from the sender's
                                    // conversation.
                                    EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
                                    conversation.markMessageAsRead(message.getMsgId());
                                    conversation.removeMessage(message.getMsgId());
                                }
                                // Any text sent with the CMD attribute, which SendMessage sets on
                                // texts containing ANL, is marked read and removed the same way.
                                if(message.getBooleanAttribute("CMD", false)){
                                    //删除消息
                                    EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
                                    conversation.markMessageAsRead(message.getMsgId());
                                    conversation.removeMessage(message.getMsgId());
                                }
                            }
                            break;
                        case EventOfflineMessage:
                            // Offline batches are processed only while no activity is tracked; in
                            // the foreground this branch does nothing.
                            if (activityList.size() <= 0) {
                                System.out.println("收到离线消息IMSDKHelper");
                                // The List is the SDK's batch; CMD messages are removed from it in
                                // place before it reaches the notifier.
                                List<EMMessage> messages = (List<EMMessage>) event.getData();
                                //移除CMD消息
                                for (int i = 0; i < messages.size(); i++) {
                                    if (messages.get(i).getBooleanAttribute("CMD",false)) {
                                        // remove(i--) steps the index back so the element that
                                        // shifts into slot i is tested next; with CMD messages at
                                        // indices 1 and 2, removing index 1 sets i to 0, the loop
                                        // raises it back to 1, and the former index 2 is checked.
                                        EMMessage cmdMessage = messages.remove(i--);
                                        //删除消息
                                        EMConversation conversation = EMChatManager.getInstance().getConversation(cmdMessage.getFrom());
                                        conversation.markMessageAsRead(cmdMessage.getMsgId());
                                        conversation.removeMessage(cmdMessage.getMsgId());
                                    }
                                }
                                // Only the remaining non-CMD messages are handed on, in one
                                // notifier call.
                                IMSDKHelper.getInstance().getNotifier().onNewMesg(messages);
                            }
                            break;
                        case EventNewCMDMessage:
                            Log.e(TAG, "Already 接收透传消息 ");
                            // The CMD action is split on ####; an action whose second part is
                            // PING, such as "x####PING", is answered with a text reply to the
                            // sender and then deleted locally.
                            CmdMessageBody cmdBody = (CmdMessageBody) message.getBody();
                            String[] s = cmdBody.action.split("####");
                            if (s.length > 1 && s[1].equalsIgnoreCase("PING")) {
                                // The reply text contains ANL, so SendMessage tags it with the CMD
                                // attribute and a receiver running this listener deletes it rather
                                // than notifying.
                                SendMessage(message.getFrom(), "ANL####RESPONSE");
                                //删除消息
                                EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
                                conversation.markMessageAsRead(message.getMsgId());
                                conversation.removeMessage(message.getMsgId());
                            }
                            break;
                        // Delivery and read receipts are recorded as flags on the message object
                        // that the SDK passes in.
                        case EventDeliveryAck:
                            System.out.println("消息已发送"+message.getMsgId());
                            message.setDelivered(true);
                            break;
                        case EventReadAck:
                            System.out.println("消息已读"+message.getMsgId());
                            message.setAcked(true);
                            break;
                        default:
                            break;
                    }
                }

            }
        };

        System.out.print("IMSDK add eventListener");
        EMChatManager.getInstance().registerEventListener(eventListener);
    }

    /**
     * getLaunchIntent is the only hook in this provider that builds a value; the other hooks
     * return null or 0.
     */
    @Override
    protected HXNotifier.HXNotificationInfoProvider getNotificationListener() {
        //可以覆盖默认的设置
        return new HXNotifier.HXNotificationInfoProvider() {

            @Override
            public String getTitle(EMMessage message) {
                //修改标题
                return null;
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                //设置小图标
                return 0;
            }

            @Override
            public String getDisplayedText(EMMessage message) {
                // 设置状态栏的消息提示，可以根据message的类型做相应提示

                return null;
            }

            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                return null;
            }

            @Override
            public Intent getLaunchIntent(EMMessage message) {
                //设置点击通知栏跳转事件
                Intent intent = new Intent(appContext, ChatActivity.class);
                EMMessage.ChatType chatType = message.getChatType();
                // The chatType extra is 1 for a one-to-one chat, keyed by the sender as userId; it
                // is 2 for a group chat and 3 for any other type, and both of those are keyed by
                // the recipient id as groupId.
                if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
                    intent.putExtra("userId", message.getFrom());
                    intent.putExtra("chatType", 1);
                } else { // 群聊信息
                    // message.getTo()为群聊id
                    intent.putExtra("groupId", message.getTo());
                    if (chatType == EMMessage.ChatType.GroupChat) {
                        intent.putExtra("chatType", 2);
                    } else {
                        intent.putExtra("chatType", 3);
                    }

                }
                return intent;
            }
        };
    }

    /**
     * 连接监听listener
     */
    @Override
    protected void onConnectionConflict() {
        System.out.println("LOGIN onConnectionConflict");
        // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK, and carries
        // conflict=true.
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("conflict", true);
        appContext.startActivity(intent);
    }

    @Override
    protected void onCurrentAccountRemoved() {
        // Uses the same launch path as a connection conflict but sets the ACCOUNT_REMOVED extra
        // instead.
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constant.ACCOUNT_REMOVED, true);
        appContext.startActivity(intent);
    }

    /**
     * 内容提供来
     */
    @Override
    protected HXSDKModel createModel() {
        // Supplies the IMSDKModel that getModel and the notifier later cast hxModel to.
        return new IMSDKModel(appContext);
    }

    /**
     * 自定义接受消息通知
     */
    @Override
    public HXNotifier createNotifier() {
        // Silent messages are dropped. Otherwise a one-to-one message is checked by sender against
        // the model's disabled user ids, and any other message is checked by recipient id against
        // the disabled groups; a null list mutes no one. An allowed message is posted with true
        // when the app runs in the foreground and false otherwise, then viberateAndPlayTone is
        // called.
        return new HXNotifier() {
            @Override
            public synchronized void onNewMsg(EMMessage message) {

                if (EMChatManager.getInstance().isSlientMessage(message)) {
                    return;
                }

                String chatUsename = null;
                List<String> notNotifyIds = null;
                // 如果是群聊消息，获取到group id
                if (message.getChatType() == EMMessage.ChatType.Chat) {
                    chatUsename = message.getFrom();
                    notNotifyIds = ((IMSDKModel) hxModel).getDisabledIds();
                } else {
                    chatUsename = message.getTo();
                    notNotifyIds = ((IMSDKModel) hxModel).getDisabledGroups();
                }

                if (notNotifyIds == null || !notNotifyIds.contains(chatUsename)) {
                    if (!EasyUtils.isAppRunningForeground(appContext)) {
                        EMLog.d(TAG, "app is running in backgroud");
                        sendNotification(message, false);
                    } else {
                        sendNotification(message, true);

                    }
                    viberateAndPlayTone(message);
                }
            }
        };
    }

    @Override
    public IMSDKModel getModel() {
        // createModel supplies an IMSDKModel, which is what this cast expects.
        return (IMSDKModel) hxModel;
    }

    private Map<String, User> contactList;

    /**
     * The result is read from the model's database on every call and replaces any map given to
     * setContactList, so each call returns a new HashMap.
     */
    public Map<String, User> getContactList() {
        //当获取当前ID为空时候也要读取一次
        if (getHXId() != null && contactList == null) {
            contactList = getModel().getContactList();
        }
        contactList = getModel().getContactList();

        return contactList;
    }

    /**
     * 设置当前登录账户的好友列表
     *
     * @param contactList
     */
    public void setContactList(Map<String, User> contactList) {
        this.contactList = contactList;
    }

    @Override
    public void logout(final EMCallBack callback) {
        // Wraps the caller's callback: on success the cached contacts are cleared and the model's
        // database is closed before the caller is told; progress and errors pass straight through,
        // and a null callback is allowed.
        super.logout(new EMCallBack() {

            @Override
            public void onSuccess() {
                setContactList(null);
                getModel().closeDB();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    /**
     * 挂断电话
     */
    void endCall() {
        // Any exception from the SDK is printed and swallowed, so callers get no failure signal.
        try {
            EMChatManager.getInstance().endCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends with a callback that ignores every outcome; the ping and the ping reply go out through
     * this overload.
     */
    public void SendMessage(String username, String text) {
        SendMessage(username, text, new EMCallBack() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int arg0, String arg1) {

            }

            @Override
            public void onProgress(int arg0, String arg1) {

            }
        });
    }

    /**
     * Builds a one-to-one text message to username; any text containing ANL anywhere, such as
     * "ANL####PING", gets the boolean CMD attribute, which makes the event listener delete it on
     * receipt.
     */
    public void SendMessage(String username, String text, EMCallBack emCallBack) {
        //发送文本消息
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setChatType(EMMessage.ChatType.Chat);
        if (text.indexOf("ANL")>-1) {
            message.setAttribute("CMD", true);
        }
        TextMessageBody txtBody = new TextMessageBody(text);
        // 设置消息body
        message.addBody(txtBody);
        // 设置接收人
        message.setReceipt(username);
        SendMessage(username, message, emCallBack);
    }

    /**
     * The message is added to the local conversation before the send starts, so it is stored there
     * whatever the send outcome; completion is reported through emCallBack.
     */
    public void SendMessage(String username, EMMessage message, EMCallBack emCallBack) {
        // 把messgage加到conversation中
        EMConversation conversation = EMChatManager.getInstance().getConversation(username);

        conversation.addMessage(message);
        // 发送消息
        EMChatManager.getInstance().sendMessage(message, emCallBack);
    }

    /**
     * ping对方
     *
     * @param username
     * @param emCallBack
     */
    public void checkOnline(final String username, final EMCallBack emCallBack) {
        // Posted for 60000 ms; if no reply reaches setOnline first, it marks the user IS_OFFLINE
        // and calls onError(0, "offline").
        Runnable errorRunnable = new Runnable() {
            @Override
            public void run() {
                online.put(username, IS_OFFLINE);
                // Removes the stored callback only if it is still this call's; when a newer
                // checkOnline for the same user has replaced it, the newer one is kept, while this
                // older callback still receives onError.
                if (onlineCallBack.get(username) == emCallBack) {
                    onlineCallBack.remove(username);
                }
                emCallBack.onError(0,"offline");
            }
        };
        handler.postDelayed(errorRunnable,60000);
        SendMessage(username, "ANL####PING");
        // The callback hears onProgress right after the ping is queued and is then registered so
        // setOnline can find it.
        emCallBack.onProgress(0, "a");
        onlineCallBack.put(username, emCallBack);
        // A second checkOnline for the same user overwrites this entry, so setOnline can cancel
        // only the most recent timeout; earlier ones still fire.
        offlineRunnable.put(username,errorRunnable);
    }

    public void setOnline(String username, int stat) {
        System.out.println("set " + username + " to online");

        EMCallBack emCallBack = onlineCallBack.get(username);
        Runnable errorRunnable = offlineRunnable.get(username);

        // Cancels the pending offline timeout before recording the state, so a reply within 60
        // seconds prevents the IS_OFFLINE write and the onError call.
        handler.removeCallbacks(errorRunnable);

        online.put(username, stat);

        // Without a pending checkOnline only the state is stored; with one, onSuccess runs once
        // and the entry is dropped so a second reply does not repeat it.
        if (emCallBack != null) {
            emCallBack.onSuccess();
            onlineCallBack.remove(username);
        }

    }


}
