/*
 * Shows one contact's name and phone number and lets the user delete that contact on the server,
 * subject to a permission rule. Every input comes from the launching intent's extras: a
 * LinkManBean, user id, token, a creation time, and the display name and phone. The delete button
 * runs deleteLinkMan, which uses the bean's bind flag and creation times to decide whether to call
 * sureDelete. sureDelete sends the request and closes the screen after any reply that parses as
 * JSON.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.LinkManBean;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除联系人
 */
public class DeleteLinManActivity extends AnlActivity implements View.OnClickListener {

    @ViewInject(id = R.id.deletelinkman_bar)
    YXBActionbar deleteLinkManBar;

    @ViewInject(id = R.id.tv_name_value)
    private TextView tvNameValue;

    @ViewInject(id = R.id.tv_phone_number_value)
    private TextView tvPhoneNumberValue;

    @ViewInject(id = R.id.btn_delete_linkman,click = "onClick")
    private Button btnDeleteLinkMan;

    private String userId;

    private String token;

    private LinkManBean linkManBean;

    private String userName;

    private String userPhone;

    /**
     * Read from "creat_time" and compared with linkManBean's created value to decide permission;
     * Bundle.getLong yields 0 when the key is absent.
     */
    private long creatTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_linkman);

        // Must run before the fields are used; it also fills the text views through initData.
        getValue();

        actionBarSetting();
    }

    private void getValue() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null){
            //用户对象
            linkManBean = (LinkManBean) bundle.getSerializable("linkmanbean");
            //用户id
            userId = bundle.getString("user_id");
            //创建时间
            creatTime = bundle.getLong("creat_time");
            token = bundle.getString("token");
            // The displayed name and phone come from these separate extras, not from linkManBean.
            userName = bundle.getString("username");
            userPhone = bundle.getString("userphone");
        }

        // Runs even without extras, in which case the views receive the still-null name and phone.
        initData();
    }

    private void actionBarSetting() {


        deleteLinkManBar.setLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        },-1);

        deleteLinkManBar.setTitle("删除联系人");
    }

    private void initData() {

        tvNameValue.setText(userName);
        tvPhoneNumberValue.setText(userPhone);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete_linkman:
                deleteLinkMan();
                break;
            default:break;
        }
    }

    //删除一个联系人
    private void deleteLinkMan() {

        // A bind of 0 deletes unconditionally. A bind of 1 deletes only when creatTime is strictly
        // earlier: creatTime 100 against created 150 deletes, while 150 against 150 shows the
        // no-permission toast. Any other bind value does nothing.
        if (linkManBean.getBind() == 0) {
            //如果bind = 0,直接删除此联系人
            sureDelete(linkManBean.getId());
        } else if (linkManBean.getBind() == 1) {
            //创建时间是否小于此人创建时间
            if (creatTime < linkManBean.getCreated()) {
                //如果小于，删除此联系人
                sureDelete(linkManBean.getId());
                //如果大于或等于创建时间
            } else if (creatTime > linkManBean.getCreated() || creatTime == linkManBean.getCreated()) {
                //弹出提示，没有权限删除
                Toast.makeText(this, "没有权限删除", Toast.LENGTH_LONG).show();
            }
        }
    }

    //删除联系人
    private void sureDelete(int contactmanid) {

        AnlHttp anlHttp = new AnlHttp();
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("token",token);
        ajaxParams.put("user_id",userId);
        // The int id is sent as its decimal string, e.g. 42 becomes "42".
        ajaxParams.put("id",contactmanid+"");
        anlHttp.get("https://api.service.example/api/friend-admin/delete", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
                Toast.makeText(DeleteLinManActivity.this, "请检查网络连接", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String o) {
                super.onSuccess(o);
                try {
                    JSONObject jsonObject = new JSONObject(o);
                    String msg = jsonObject.getString("msg");
                    // The server's msg is shown unchanged and the screen closes whatever it says,
                    // unlike the add screen, which checks for "ok".
                    Toast.makeText(DeleteLinManActivity.this, msg, Toast.LENGTH_LONG).show();
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON or lacks msg gets the same toast as a network
                    // failure and leaves the screen open.
                    Toast.makeText(DeleteLinManActivity.this, "请检查网络连接", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
