/*
 * Lets the user enter a contact's name and phone number and submit it to the server. The user id
 * and token come from the launching intent's "user_id" and "token" extras when both are non-empty.
 * Otherwise they are read from SharedPrefsUtil under "myuserid" and "mytoken", the same keys
 * StorageShare writes before the add button opens ChooseLinkManActivity. A ContactManBean
 * delivered through onNewIntent fills the two input fields, and the action bar's right button
 * validates them before addLinkMan sends the request. The callback closes the screen only when the
 * reply's "msg" is "ok".
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.ContactManBean;
import com.telvivan.phone.wxb.utils.SharedPrefsUtil;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加联系人
 */
public class AddLinkManActivity extends AnlActivity implements View.OnClickListener {

    @ViewInject(id = R.id.addlinkman_bar)
    YXBActionbar addLinkManBar;

    @ViewInject(id = R.id.et_name_value)
    private EditText etNameValue;

    @ViewInject(id = R.id.et_phone_value)
    private EditText etPhoneValue;

    @ViewInject(id = R.id.btn_add_linkman,click = "onClick")
    private Button btnAddLinkMan;

    //用来接收传递的参数
    private String token;
    private String userId;
    /**
     * Passed as the third argument to both SharedPrefsUtil.getValue reads in getValue, which run
     * only when the intent lacks usable extras.
     */
    private String value = "stringValue";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_linkman);
        actionBarSetting();

        //接收参数
        getValue();
    }

    private void actionBarSetting() {
        addLinkManBar.setTitle("添加联系人");
        addLinkManBar.setLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, -1);
        addLinkManBar.setRight(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String linkmanName = etNameValue.getText().toString();
                String linkManPhoneNumber = etPhoneValue.getText().toString();
                // Both fields must be non-empty, but nothing is trimmed, so a name of a single
                // space still passes.
                if (linkmanName != null && linkmanName.length() > 0 && linkManPhoneNumber != null && linkManPhoneNumber.length() > 0){
                    addLinkMan(linkmanName,linkManPhoneNumber);
                } else {
                    Toast.makeText(AddLinkManActivity.this, "请输入完整信息", Toast.LENGTH_LONG).show();
                }
            }
        }, R.drawable.btn_finish_can_send);
    }

    private void getValue() {
        Intent intent = this.getIntent();

        // Extras are used only when both are present and non-empty; if either is missing, both
        // values come from preferences, so an intent carrying only a user id still uses the stored
        // token.
        if (intent.getStringExtra("user_id")!=null&&intent.getStringExtra("user_id").length()>0&&intent.getStringExtra("token")!=null&&intent.getStringExtra("token").length()>0) {
            //接收参数
            userId = intent.getStringExtra("user_id");
            token = intent.getStringExtra("token");
        } else {
            //从SharedPrefsUtil读取保存的值
            userId = SharedPrefsUtil.getValue(this,"myuserid",value);
            token = SharedPrefsUtil.getValue(this,"mytoken",value);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        // Only an extra under "contactmanbean" overwrites the fields; any other new intent leaves
        // the typed text unchanged.
        if (bundle.getSerializable("contactmanbean") != null) {

            ContactManBean contactManBean = (ContactManBean) bundle.getSerializable("contactmanbean");

            etNameValue.setText(contactManBean.getName());
            etPhoneValue.setText(contactManBean.getNumber());
        }
    }

    /**
     * Sends token, user_id, name and number as request parameters; the outcome is reported to the
     * user only through toasts.
     */
    private void addLinkMan(String name,String number) {
        AnlHttp anlHttp = new AnlHttp();
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("token",token);
        ajaxParams.put("user_id",userId);
        ajaxParams.put("name",name);
        ajaxParams.put("number",number);
        anlHttp.get("https://api.service.example/api/friend-admin/add", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
                Toast.makeText(AddLinkManActivity.this, "请检查网络连接", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String o) {
                super.onSuccess(o);
                try {
                    JSONObject jsonObject = new JSONObject(o);
                    // get throws JSONException when "msg" is absent, which reaches the catch and
                    // shows the failure toast; a msg that is not the string "ok" takes the else
                    // branch.
                    Object msg = jsonObject.get("msg");
                    if (msg.equals("ok")) {
                        Toast.makeText(AddLinkManActivity.this, "添加联系人成功", Toast.LENGTH_LONG).show();
                        // Finishing only on success keeps the entered text on screen so the user
                        // can retry after a failure.
                        finish();
                    } else {
                        Toast.makeText(AddLinkManActivity.this, "添加联系人失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddLinkManActivity.this, "添加联系人失败", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_linkman:

                //存储用户数据
                StorageShare();

                // Because the credentials were stored just before this, a new AddLinkManActivity
                // created without extras reads back these same values.
                Intent intent = new Intent();
                intent.setClass(this,ChooseLinkManActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    //存入SharedPreferences
    private void StorageShare() {
        SharedPrefsUtil.putValue(this,"myuserid",userId);
        SharedPrefsUtil.putValue(this, "mytoken", token);
    }
}
