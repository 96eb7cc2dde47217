/*
 * Configures the SDK model to skip the SDK roster and run in debug mode, and stores contacts in a
 * per-user database named after the logged-in username plus "friends". saveContactList and
 * getContactList open that database on each call: saving replaces the whole User table, and
 * loading rebuilds a map keyed by username. A signature string is kept in the default
 * SharedPreferences.
 */
package com.telvivan.phone.wxb.api.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvivan.base.AnlDb;
import com.telvivan.base.db.table.TableInfo;
import com.telvivan.phone.wxb.api.hx.applib.DefaultHXSDKModel;
import com.telvivan.phone.wxb.api.hx.db.DbOpenHelper;
import com.telvivan.phone.wxb.api.hx.domain.User;
import com.telvivan.phone.wxb.models.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMSDKModel extends DefaultHXSDKModel {
    public IMSDKModel(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean getUseHXRoster() {
        // 不使用sdk的好友id列表
        return false;
    }

    @Override
    public boolean isDebugMode() {
        return true;
    }

    public boolean saveContactList(List<User> contactList) {
        // An empty list returns false and leaves the stored contacts untouched.
        if (contactList.size() == 0) {
            return false;
        }
        UserInfo mUserInfo = new UserInfo(context);

        AnlDb db = AnlDb.create(context, mUserInfo.getUsername() + "friends");

        // Existing rows are deleted first, so the saved list replaces the previous one rather than
        // merging with it.
        if (db.tableIsExist(TableInfo.get(User.class))) {
            db.deleteAll(User.class);
        }

        for (int i = 0; i < contactList.size(); i++) {
            db.save(contactList.get(i));
        }
        return true;
    }

    /**
     * 获取联系人列表
     *
     * @return
     */
    public Map<String, User> getContactList() {
        Map<String, User> users = new HashMap<>();

        UserInfo mUserInfo = new UserInfo(context);

        // Uses the same database name as saveContactList, so contacts saved for one logged-in
        // username are read back only for that username.
        AnlDb db = AnlDb.create(context, mUserInfo.getUsername() + "friends");

        List<User> mList = db.findAll(User.class);

        for (int i = 0; i < mList.size(); i++) {
            String username = mList.get(i).getUsername();
            // When two rows share a username, the later row wins.
            users.put(username, mList.get(i));
        }
        return users;
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        DbOpenHelper.getInstance(context).closeDB();
    }


    @Override
    public String getAppProcessName() {
        return context.getPackageName();
    }

    public boolean saveSig(String password) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and returns whether the write succeeded.
        return preferences.edit().putString("sig", password).commit();
    }

    public String getSig() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no signature has been saved.
        return preferences.getString("sig", null);
    }


}
