/*
 * Shows the signed-in user's list of devices on a screen with a left drawer menu, and keeps that
 * list, its local database copy and the phone's contacts in step with the server. Each resume
 * refetches the list with the user's token. If the server's last_update matches the stored one,
 * rows come from the per-user AnlDb; otherwise the table is rewritten. A Timer rechecks online
 * state every five seconds through the UI thread. Easemob chat events and bind/unbind broadcasts
 * both go through mHandler to refetch the list or refresh the menu's unread label. An
 * account-conflict flag closes the screen.
 */
package com.telvivan.phone.wxb.ui.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telvivan.base.AnlDb;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.db.table.TableInfo;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.YXBApplication;
import com.telvivan.phone.wxb.api.hx.domain.User;
import com.telvivan.phone.wxb.api.im.IMSDKModel;
import com.telvivan.phone.wxb.models.ContactManBean;
import com.telvivan.phone.wxb.models.EquipmentBean;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.ui.account.LoginActivity;
import com.telvivan.phone.wxb.ui.equipment.EquipmentActivity;
import com.telvivan.phone.wxb.utils.CMDFilter;
import com.telvivan.phone.wxb.utils.WebAddr;
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.crashlytics.android.Crashlytics;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面 包括左滑 主界面
 */

public class MainActivity extends Activity implements
        EMEventListener {
    /**
     * Used as the log tag, and passed to CMDFilter.filterCMD to name the screen that received a
     * command message.
     */
    private static final String TAG = "MainActivity";
    private boolean isConflictDialogShow;
    private DrawerLayout mDrawerLayout;
    private MenuLeftFragment fragment;
    private FragmentManager fragmentManager;
    private LinearLayout emptyLayout;
    private ListView mListView;
    private Button addBtn;
    private YXBActionbar actionbar;

    private UserInfo mUserInfo;
    private Context mContext;
    /**
     * Replaced in three places: by onStart from the local database, by findEquipmentList with a
     * fresh list per response, and read on every timer tick.
     */
    private List<EquipmentBean> mList;
    private YXBProgressDialog mProgressDialog;
    /**
     * Built in onResume and cancelled and nulled in onPause, so it only runs while the screen is
     * in the foreground.
     */
    private Timer timer;
    private MyTask task;
    /**
     * Set true by showConflictDialog once the account has been signed in elsewhere.
     */
    public boolean isConflict = false;
    /**
     * Created on the first non-empty list and then updated in place. While it is null, the
     * online-check callbacks do nothing.
     */
    private EquipmentAdapter eAdapter = null;

    /**
     * These values are the message codes for mHandler.
     */
    private final int REFRESH_BIND_UI = 0;
    /**
     * Makes mHandler refresh the drawer's unread count; sent by onEvent.
     */
    private final int REFRESH_MSG_UI = 1;

    /**
     * Opens the add-device screen for the add button's id. initView also gives that button its own
     * listener that does the same thing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_btn_add_dev:
                startActivity(new Intent(mContext, EquipmentActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Starts Crashlytics crash reporting before anything else can fail.
        Fabric.with(this, new Crashlytics());
        // A restored state carrying isConflict closes this screen and opens login. None of the
        // views, the receiver or the user info is set up on that path.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            setContentView(R.layout.activity_main);
            mContext = this;
            mUserInfo = new UserInfo(mContext);
            // One dialog is reused for the whole screen; findEquipmentList shows and dismisses it
            // around each request.
            mProgressDialog = YXBProgressDialog.getInstance(mContext, "数据请求中...");
            // Has to run before initEvents, which attaches its listener to the drawer found here,
            // and before onResume, which uses the menu fragment found here.
            initView();

            // The conflict extra can arrive on a fresh launch; onNewIntent handles the same extra
            // when the screen already exists.
            if (getIntent().getBooleanExtra("conflict", false)) {
                System.out.println("onCreate发现重复登陆 正在退出.....");
                showConflictDialog();
            }
            initEvents();
            // The receiver lives until onDestroy, so bind/unbind broadcasts refetch the list even
            // while another screen is on top.
            registerEquipmentReceiver();

            EMChat.getInstance().setAppInited();
            //友盟更新
            UmengUpdateAgent.setUpdateOnlyWifi(false);
            // Checks for an app update on any network, not only on Wi-Fi.
            UmengUpdateAgent.update(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        /**
         * 友盟统计
         */
        MobclickAgent.onPause(this);
        // A cancelled java.util.Timer can never schedule again. That is why it is nulled here and
        // onResume builds a new one.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same conflict handling as onCreate, for an intent delivered to the running instance.
        if (intent.getBooleanExtra("conflict", false)) {
            System.out.println("onNewIntent发现重复登陆 正在退出.....");
            showConflictDialog();
        }
    }

    private android.app.AlertDialog.Builder conflictBuilder;

    /**
     * 提示帐号在别处登录并退出
     */
    private void showConflictDialog() {
        System.out.println("发现重复登陆 正在退出showConflictDialog.....");
        // Order: sign out of Easemob with no callback, tell the user, close this screen, then set
        // the public flag.
        isConflictDialogShow = true;
        //Easemob退出登录
        YXBApplication.getInstance().logout(null);
        Toast.makeText(this, "该账号在另外的地方登陆，已经在手机上退出", Toast.LENGTH_SHORT).show();
        finish();
        isConflict = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 友盟统计
         */
        MobclickAgent.onResume(this);
        // Registers only for new, offline and conversation-list events. It stays registered while
        // other screens are on top (their device replies reach CMDFilter here) until onDestroy.
        EMChatManager.getInstance().registerEventListener(
                this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage,
                        EMNotifierEvent.Event.EventOfflineMessage,
                        EMNotifierEvent.Event.EventConversationListChanged});
        // Repeated here as well as in onCreate, so every return to this screen marks the chat SDK
        // as initialised.
        EMChat.getInstance().setAppInited();

        // Every resume fetches the whole list again, so changes made on other screens show up on
        // return.
        findEquipmentList();
        fragment.updateUnreadLabel();
        // A TimerTask can be scheduled only once, so the old one is cancelled and a fresh MyTask
        // is made for the new Timer.
        if (task != null)
            task.cancel();
        timer = new Timer();
        task = new MyTask();
        // The first online check runs 1000 ms after resume and then every 5000 ms until onPause
        // cancels the timer.
        timer.schedule(task, 1000, 5000);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate took the conflict path and never registered the receiver.
        if (equipmentReceiver != null) {
            unregisterReceiver(equipmentReceiver);
        }
        // Pairs with the registration in onResume. While the activity still exists, events keep
        // arriving here even when other screens are in front.
        EMChatManager.getInstance().unregisterEventListener(this);
        Log.e(TAG, "ondestory");
        super.onDestroy();
    }

    /**
     * Loads the cached devices from the database named after the username, so the timer has a list
     * to check before the server answers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnlDb db = AnlDb.create(mContext, mUserInfo.getUsername());
        mList = db.findAll(EquipmentBean.class);
    }

    private void openLeftMenu() {
        // Only the left drawer is opened from code here; the right one stays locked closed.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    private EquipmentReceiver equipmentReceiver = null;

    /**
     * Both actions are custom strings that other screens broadcast after binding or unbinding a
     * device.
     */
    private void registerEquipmentReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("ANL####ACTION####BIND");
        mFilter.addAction("ANL####ACTION####UNBIND");
        equipmentReceiver = new EquipmentReceiver();
        registerReceiver(equipmentReceiver, mFilter);
    }

    /**
     * Runs on the Timer's own thread and hands each check to the UI thread, where the server
     * response fills mList, so a check never walks a list being filled. It reads the mList field on
     * every tick, so it uses whichever list was assigned most recently.
     */
    class MyTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onlineChecking(mList);
                }
            });
        }
    }

    /**
     * Both registered actions lead to the same full refetch. The intent's extras are not read.
     */
    public class EquipmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendEmptyMessage(REFRESH_BIND_UI);
        }
    }

    /**
     * Reads the top activity of the most recent task and matches by substring. "MainActivity"
     * therefore matches any class name that contains it, and the check reads the class name, not
     * the instance.
     */
    private boolean isTopActivity(String activityName, Context context){
        boolean isTop = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn  =  am.getRunningTasks(1).get(0).topActivity;
        System.out.println(activityName + "isTopActivity = "+cn.getClassName());
        if (cn.getClassName().contains(activityName)) {
            isTop = true;
        }
        System.out.println(activityName + "isTop = " + isTop);
        return isTop;
    }

    /**
     * Fetches the device list, picks the server or the cache depending on last_update, shows the
     * list or the empty layout, then starts an online check and the friend sync. It is called from
     * onResume and from mHandler on REFRESH_BIND_UI.
     */
    public void findEquipmentList() {
        AnlHttp ah = new AnlHttp();
        AjaxParams params = new AjaxParams();
        final String token = mUserInfo.getToken();
        params.put("token", token);
        // The progress dialog is shown only while this screen is on top, so a refetch caused by a
        // broadcast stays silent behind other screens.
        if (isTopActivity("MainActivity", this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });
        }
        // Everything below runs in AnlHttp's callbacks; the UI changes made in them assume those
        // callbacks are delivered on the main thread.
        ah.get(WebAddr.FRIENDS_DEVICE, params, new AjaxCallBack<String>() {

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (isTopActivity("MainActivity", MainActivity.this)) {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                }
                // The failure toast is shown even when this screen is not on top.
                Toast.makeText(MainActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
                super.onFailure(t, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String t) {
                System.out.println(t.toString());
                try {
                    // mList is swapped for an empty list before parsing. A code other than "0"
                    // therefore leaves it empty and the views unchanged, and the timer then checks
                    // nothing.
                    mList = new ArrayList<EquipmentBean>();
                    JSONObject obj = new JSONObject(t);
                    System.out.println("response:********************************" + t);
                    // Only code "0" leads to the list, the online check and the friend sync.
                    if (("0").equals(obj.getString("code"))) {
                        String last_update = obj.getString("last_update");
                        // 判断是否有更新数据，如果有更新则删除本地数据库，然后把最新拿取的数据 写道数据库里面
                        // 如果没有则直接读取本地数据库
                        if (last_update.equals(mUserInfo.getLast_update_equip())) {
                            AnlDb db = AnlDb.create(mContext, mUserInfo.getUsername());
                            mList = db.findAll(EquipmentBean.class);
                            // An empty cached table shows the empty layout in place of the list.
                            if (mList.size() == 0) {
                                emptyLayout.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                            } else {
                                emptyLayout.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                                // The adapter is built once; later refreshes hand it the new list
                                // and redraw.
                                if (eAdapter == null) {
                                    eAdapter = new EquipmentAdapter(mContext, mList, mListView);
                                    mListView.setAdapter(eAdapter);
                                } else {
                                    eAdapter.updateList(mList);
                                    eAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            /**
                             * 服务器数据有更新 重新写入本地数据库
                             */
                            mUserInfo.setLast_update_equip(last_update);
                            System.out.println("好友列表有更新");
                            AnlDb db = AnlDb.create(mContext, mUserInfo.getUsername());
                            // deleteAll runs only if the table exists, which covers the first run
                            // for this user.
                            if (db.tableIsExist(TableInfo.get(EquipmentBean.class))) {
                                db.deleteAll(EquipmentBean.class);
                            }
                            JSONArray array = obj.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject resObj = (JSONObject) array.opt(i);
                                EquipmentBean eb = new EquipmentBean();
                                eb.setAvatar(resObj.getString("avatar"));
                                eb.setBind(resObj.getString("bind"));
                                eb.setCreated(resObj.getString("created"));
                                eb.setNumber(resObj.getString("username"));
                                eb.setUser_id(resObj.getString("user_id"));
                                // A missing name is read as empty here, but the check below reads
                                // it with getString, which throws for a missing key and ends
                                // parsing in the catch.
                                eb.setName(resObj.optString("name"));
                                // Local avatar path built from the device number, e.g. number N
                                // gives <external storage>/yxb/friendImg/N.png.
                                String avatarLocal = Environment.getExternalStorageDirectory().getPath() + "/yxb/friendImg/" + eb.getNumber() + ".png";  
                                // A JSON null name reads as the text "null", so the contact is
                                // named after the username plus the fixed suffix.
                                if(resObj.getString("name").equals("null")){
                                    // Called for every entry, and each call scans all phone
                                    // numbers in the contacts provider again.
                                    getContactNumberList(resObj.getString("username"), resObj.getString("username") + "的易孝宝");
                                }else{
                                    getContactNumberList(resObj.getString("username"), resObj.getString("name"));
                                }
                                eb.setAvatarLocal(avatarLocal);
                                mList.add(eb);
                                // Each bean is saved as it is parsed, so rows parsed before an
                                // exception stay in the table.
                                db.save(eb);
                            }

                            // Visibility follows the server's array length, while the adapter gets
                            // the list built above.
                            if (array.length() == 0) {
                                emptyLayout.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                            } else {
                                emptyLayout.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                                if (eAdapter == null) {
                                    eAdapter = new EquipmentAdapter(mContext, mList, mListView);
                                    mListView.setAdapter(eAdapter);
                                } else {
                                    eAdapter.updateList(mList);
                                    eAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        // Checks online state right away instead of waiting for the next timer
                        // tick.
                        if (mList.size() > 0) {
                            onlineChecking(mList);
                        }
                        // The friend sync runs after each successful device load, whichever branch
                        // supplied the list.
                        friendList();
                    }

                } catch (JSONException e) {
                    // Whatever was parsed before the error stays in mList and the database.
                    Toast.makeText(MainActivity.this, "获取数据错误", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } finally {
                    // Dismissal runs whether parsing succeeded or failed, but only when this
                    // screen is on top.
                    if (isTopActivity("MainActivity", MainActivity.this)) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                    }
                }
                super.onSuccess(t);
            }
        });
    }
    private List<ContactManBean> contacts = new ArrayList<ContactManBean>();
    /**
     * Cleared and refilled on each call of getContactNumberList.
     */
    private List<String> listNumber = new ArrayList<String>();

    /**
     * Collects every phone number in the contacts provider, normalised, and adds a contact with
     * the given name and number if no exact match is found.
     */
    private void getContactNumberList(final String mynumber, final String myname) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Reads only the data1 column, which holds the number for phone rows.
        Cursor cursor = MainActivity.this.getContentResolver().query(uri, new String[]{"data1"}, null, null, null);//获取电话号码
        if (listNumber != null && listNumber.size() > 0){
            listNumber.clear();
        }  
        if (cursor.moveToFirst()) {//遍历当前所有号码  
            do {
                String number = cursor.getString(0);
                if (!TextUtils.isEmpty(number)) { //去除空格，特殊字符...                    
                    // Strips a leading "+86" when the number is at least 11 characters long. For
                    // example "+86 123 4567 8901" becomes " 123 4567 8901", and the space removal
                    // below makes it "12345678901".
                    if ((number.length() >= 11) && (number.substring(0, 3).equals("+86"))) { //转换成标准手机号    
                        number = number.substring(3);
                    }                   
                    // Only spaces are removed; dashes or brackets stay, so such a number won't
                    // match a plain one.
                    String phoneNumber = number.replace(" ", "");                  
                    listNumber.add(phoneNumber);
                }
            } while (cursor.moveToNext());
        }  
        cursor.close();
        // Exact string match against the normalised list; any difference in format adds another
        // contact.
        if (!listNumber.contains(mynumber)) {
            writeContactNumberIntoPhone(myname, mynumber);
        }
    }

    /**
     * Creates an empty raw contact, takes its id from the returned URI, then inserts a name row
     * and a phone row linked to that id.
     */
    private void writeContactNumberIntoPhone(String myname, String phonenumber) {
        Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        ContentResolver resolver = MainActivity.this.getContentResolver();
        ContentValues cvs = new ContentValues();
        try {
            Uri contentUri = resolver.insert(uri, cvs);
            // If the provider refuses the raw contact, nothing more is written.
            if (contentUri == null) {
            } else {
                long contactId = ContentUris.parseId(contentUri);
                cvs.clear();
                uri = Uri.parse("content://com.android.contacts/data");
                cvs.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, contactId);
                cvs.put(ContactsContract.Contacts.Data.MIMETYPE,
                        "vnd.android.cursor.item/name");
                // data2 of a structured-name row is the given name column.
                cvs.put("data2", myname);// 插入姓名                
                resolver.insert(uri, cvs);
                cvs.clear();
                cvs.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, contactId);
                cvs.put(ContactsContract.Contacts.Data.MIMETYPE,
                        "vnd.android.cursor.item/phone_v2");
                // data1 of a phone row is the number. No phone type is set.
                cvs.put("data1", phonenumber);// 插入号码                
                resolver.insert(uri, cvs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches friends and passes them to saveContactList. A missing location is left unset and
     * another missing key reads as empty, so an incomplete entry is saved with the rest.
     */
    private void friendList(){
        AnlHttp ah = new AnlHttp();
        AjaxParams params = new AjaxParams();
        String token = mUserInfo.getToken();
        params.put("token", token);
        // Only success is handled; a failed request leaves the stored friend list as it was.
        ah.get(WebAddr.FRIENDS_API, params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                List<User> contactList = new ArrayList<User>();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray array = jsonObject.getJSONArray("list");
                    System.out.println("更新好友信息成功 " + array.length() + "个");
                    for(int i=0;i<array.length();i++){
                        JSONObject resObj = (JSONObject) array.opt(i);
                        User user = new User();
                        user.setUsername(resObj.optString("username"));
                        user.setAvatar(resObj.optString("avatar"));
                        user.setNickName(resObj.optString("nickname"));
                        user.setName(resObj.optString("name"));
                        JSONObject location = resObj.optJSONObject("location");
                        if(location != null){
                            user.setLocation(location.optString("location"));
                            user.setCoodr(location.optString("coodr"));
                        }
                        contactList.add(user);
                    }
                    // The list is handed over only after the whole array has been parsed; a JSON
                    // error skips the save entirely.
                    IMSDKModel userModel = new IMSDKModel(mContext);
                    userModel.saveContactList(contactList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the chat SDK whether each device number is online and redraws the list as answers
     * arrive. It is called by the timer task and after each successful load.
     */
    private void onlineChecking(List<EquipmentBean> mList) {
        System.out.println("Start online checking");
        for (int i = 0; i < mList.size(); i++) {
            final EquipmentBean equ = mList.get(i);
            // The list and index are fixed per iteration, so a late answer updates the same bean
            // even after mList has been replaced.
            final List<EquipmentBean> list = mList;
            final int index = i;
            // One request per device per call. With the five-second timer, a list of 10 devices
            // sends 10 checks every tick.
            YXBApplication.hxSDKHelper.checkOnline(equ.getNumber(), new EMCallBack() {
                @Override
                public void onSuccess() {
                    // Callbacks hop to the UI thread before touching the adapter.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is null until the server list has arrived; the
                            // stored status shows when it does.
                            if (list.size() > 0 && eAdapter != null) {
                                System.out.println(equ.getNumber() + "is online");
                                // Only a success sets the flag, and nothing here sets it back to
                                // false.
                                equ.setOnline(true);
                                // Stores the same bean back in its slot; the flag change above has
                                // already updated it.
                                list.set(index, equ);
                                eAdapter.updateList(list);
                                eAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                @Override
                public void onProgress(int i, String s) {

                }

                @Override
                public void onError(int i, String s) {
                    // An error leaves the bean as it is and only redraws the list.
                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (eAdapter != null) {
                                                                eAdapter.updateList(list);
                                                                eAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }

                    );
                }
            });
        }
    }

    /**
     * Sets up the drawer listener, which scales and moves the content and the menu as a drawer
     * slides.
     */
    private void initEvents() {
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            /**
             * 抽屉滑动时调用
             */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                View mContent = mDrawerLayout.getChildAt(0);
                View mMenu = drawerView;
                // slideOffset runs from 0 (closed) to 1 (open). At 0.5, scale is 0.5, the content
                // scales to 0.9, the menu to 0.85 with alpha 0.8, and the content moves right by
                // half the menu's width.
                float scale = 1 - slideOffset;
                float rightScale = 0.8f + scale * 0.2f;
                // The left menu view is told apart by its "LEFT" tag; any other drawer takes the
                // right-side branch.
                if (drawerView.getTag().equals("LEFT")) {

                    float leftScale = 1 - 0.3f * scale;

                    ViewHelper.setScaleX(mMenu, leftScale);
                    ViewHelper.setScaleY(mMenu, leftScale);
                    ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
                    ViewHelper.setTranslationX(mContent,
                            mMenu.getMeasuredWidth() * (1 - scale));
                    // The pivot sits on the middle of the left edge, so the content shrinks toward
                    // the side the menu pushes it from.
                    ViewHelper.setPivotX(mContent, 0);
                    ViewHelper
                            .setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, rightScale);
                    ViewHelper.setScaleY(mContent, rightScale);
                } else {
                    // For the right drawer the content slides left by the menu width times the
                    // offset and scales around the middle of its right edge.
                    ViewHelper.setTranslationX(mContent,
                            -mMenu.getMeasuredWidth() * slideOffset);
                    ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
                    ViewHelper
                            .setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, rightScale);
                    ViewHelper.setScaleY(mContent, rightScale);
                }


            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing any drawer locks the right one closed again, so it can't be swiped open.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

            }
        });
    }

    private void initView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        // Locking the right drawer leaves only the left menu reachable by swipe or by the action
        // bar button.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        emptyLayout = (LinearLayout) findViewById(R.id.main_llayout_empty);
        mListView = (ListView) findViewById(R.id.main_lv_dev);
        addBtn = (Button) findViewById(R.id.main_btn_add_dev);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, EquipmentActivity.class));
            }
        });

        actionbar = (YXBActionbar) findViewById(R.id.main_actionbar);
        actionbar.setTitle("易孝宝");
        actionbar.setLeft(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLeftMenu();
            }
        }, R.drawable.icon_actionbar_userinfo);
        actionbar.setRight(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, EquipmentActivity.class);
                startActivity(intent);
            }
        }, R.drawable.icon_actionbar_plus);

        fragmentManager = getFragmentManager();
        // The left menu fragment comes from the layout; onResume and mHandler call it to refresh
        // the unread count.
        fragment = (MenuLeftFragment) fragmentManager.findFragmentById(R.id.left_menu);
    }

    /**
     * Built during field setup on the main thread, so messages from the receiver or the chat SDK
     * are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {

        // Both cases touch the UI, which is why callers post here instead of acting directly.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_BIND_UI:
                    findEquipmentList();
                    break;
                case REFRESH_MSG_UI:
                    fragment.updateUnreadLabel();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Entry point for the registered chat events. UI work is posted to mHandler, and a refresh of
     * the unread label always follows.
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        EMMessage message = null;
        // message stays null when the data is not a single message; for offline events it is a
        // list.
        if (event.getData() instanceof EMMessage) {
            message = (EMMessage) event.getData();
        }
        switch (event.getEvent()) {
            case EventNewMessage:
                System.out.println("MainActivity收到消息");
                // Command messages carry a boolean "CMD" attribute; anything without it counts as
                // ordinary chat.
                boolean isCMD = message.getBooleanAttribute("CMD", false);
                if (isCMD) {
                    System.out.println("收到CMD消息");
                    TextMessageBody body = (TextMessageBody) message.getBody();
                    String msg = body.getMessage();
                    System.out.println("msg : " + msg);
                    // A bind-device command refetches the device list, and the message still goes
                    // to CMDFilter afterwards.
                    if (msg.contains("ANL####ACTION####BINDDEVICE")) {
                        mHandler.sendEmptyMessage(REFRESH_BIND_UI);
                    }
                    CMDFilter.filterCMD(TAG, mContext, message);

                } else {
                    boolean isCMD1 = message.getBooleanAttribute("CMD", false);
                    if (isCMD1) {
                        EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
                        conversation.markMessageAsRead(message.getMsgId());
                        conversation.removeMessage(message.getMsgId());
                    }
                }
                break;
            case EventOfflineMessage:
                // Command messages are removed from the delivered list in place, and i is stepped
                // back so the next element is not skipped. Each one is also marked read and
                // deleted from its conversation.
                List<EMMessage> messages = (List<EMMessage>) event.getData();
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getBooleanAttribute("CMD", false)) {
                        EMMessage cmdMessage = messages.get(i);
                        messages.remove(cmdMessage);
                        i--;
                        EMConversation conversation = EMChatManager.getInstance().getConversation(cmdMessage.getFrom());
                        conversation.markMessageAsRead(cmdMessage.getMsgId());
                        conversation.removeMessage(cmdMessage.getMsgId());
                    }
                }
                System.out.println("收到新离线消息");
                break;
            case EventConversationListChanged:
                System.out.println("收到新消息EventConversationListChanged");

                break;
        }
        // Every event, whatever its type, schedules a refresh of the unread label 3 s later;
        // several events schedule several refreshes.
        mHandler.sendEmptyMessageDelayed(REFRESH_MSG_UI, 3000);
    }

}
