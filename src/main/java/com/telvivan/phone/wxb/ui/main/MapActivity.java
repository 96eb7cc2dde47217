/*
 * Shows one remote device's last reported position on a map and keeps asking the device for a
 * fresh one. onCreate reads the coordinate, device id and place text from the launching intent,
 * draws a marker and an info window through refreshMapView, and sends a LOC request. onNewIntent
 * redraws from a new coordinate. Between onStart and onStop the activity listens for chat
 * messages: each COORD reply updates the coordinate and place text, redraws on the UI thread,
 * waits three seconds and sends another LOC request, so replies and requests keep alternating.
 * Tapping the info window opens a dialog screen with the device's details.
 */
package com.telvivan.phone.wxb.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvivan.base.AnlBitmap;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.YXBApplication;
import com.telvivan.phone.wxb.api.hx.domain.User;
import com.telvivan.phone.wxb.api.hx.utils.UserUtils;
import com.telvivan.phone.wxb.api.im.IMSDKHelper;
import com.telvivan.phone.wxb.widgets.CircleImageView;
import com.telvivan.phone.wxb.widgets.DialogActivity;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class MapActivity extends Activity implements EMEventListener {
    private YXBActionbar actionbar;
    private AnlBitmap anlBitmap;

    MapView mMapView = null;
    BaiduMap mBaiduMap;
    String TAG = "MapActivity";

    /**
     * Last known coordinate as "a,b" text. It is written from the intent, by onNewIntent and by
     * COORD replies, and read by refreshMapView. It starts empty, but a missing intent extra
     * replaces it with null.
     */
    String coodr = "";
    String userId;
    Context mContext;

    /**
     * Place description forwarded to DialogActivity. Only a non-empty fourth field of a COORD
     * reply overwrites it.
     */
    private String mLocation;

    private View popupWindow;
    private CircleImageView mapPopupPic;
    private TextView pWlabel;
    private InfoWindow mInfoWindow;
    private String picUrl;

    /**
     * Label and picUrl are filled from the saved user record before the first redraw, because
     * initBaiDuInfoWindow puts them into the popup.
     */
    private String label;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //在使用SDK各组件之前初始化context信息，传入ApplicationContext
        //注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_map);
        mContext=this;
        actionbar = (YXBActionbar) findViewById(R.id.vod_actionbar);
        actionbar.setTitle("远程守护");
        actionbar.setLeft(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        }, -1);

        showWarning();

        coodr = getIntent().getStringExtra("coodr");
        userId = getIntent().getStringExtra("userId");
        mLocation = getIntent().getStringExtra("mLocation");

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        // Must run before refreshMapView, because the info window built there reads label and
        // picUrl.
        initMapShowInfo();
        refreshMapView();

        // Asks the device for its current position right away; the answer arrives through onEvent.
        getLocation(userId);

        // Marks the device as being checked only when the shared online table has no entry for it
        // yet, so an existing status is kept.
        if(IMSDKHelper.online.get(userId)==null)IMSDKHelper.online.put(userId,IMSDKHelper.CHECKING);

    }

    private void initMapShowInfo() {
        User userInfo=UserUtils.getUserInfo(userId);
        picUrl=userInfo.getAvatar();
        label=userInfo.deviceName();
    }

    protected EMEventListener eventListener = null;

    @Override
    protected void onStart() {
        super.onStart();
        // 重新注册一下新消息监听
        initNewMessageListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart. Once the activity is stopped, COORD replies are
        // no longer handled, so the request loop ends.
        EMChatManager.getInstance().unregisterEventListener(this);
    }


    private void showWarning() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("小提示")
                .setContentText("如果易孝宝在室内，GPS定位可能不准确，显示位置可能会与实际位置偏差。")
                .setConfirmText("我知道了")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                })
                .show();

    }

    private void refreshMapView() {
        // No coordinate is known yet for a device missing from the saved friend list; the device's
        // answer to LOC brings one.
        if (coodr == null) return;
        // Only text that splits into exactly two comma-separated fields is drawn; anything else
        // leaves the map as it is. For example, "30.5,114.3" gives s[0]="30.5" and s[1]="114.3",
        // and s[1] is passed as LatLng's first argument. A non-numeric field makes parseDouble
        // throw.
        String s[] = coodr.split(",");
        if (s.length == 2){
            double longitude = Double.parseDouble(s[1]);
            double latitude = Double.parseDouble(s[0]);
            Log.e(TAG, "SET MAP TO (" + coodr +")");

            // Clearing before adding keeps a single marker on the map after each redraw.
            mBaiduMap.clear();

            LatLng point = new LatLng(longitude,latitude);
            //定义Maker坐标点
            //构建Marker图标
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_gcoding);
            //构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option = new MarkerOptions()
                    .position(point)
                    .icon(bitmap)
                    .zIndex(11)
                    .title("易孝宝设备");
            //在地图上添加Marker，并显示
            mBaiduMap.addOverlay(option);
            // Centers on the marker at zoom level 17 and animates the move over 500 ms.
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(point,17);
            mBaiduMap.animateMapStatus(u,500);
            initBaiDuInfoWindow(point);

        }



    }

    private void initBaiDuInfoWindow(LatLng point) {
        // The popup and its child views are built once. Later calls only create a new InfoWindow
        // at the new point and refresh its text and image.
        if(popupWindow==null){
            popupWindow = getLayoutInflater().inflate(
                    R.layout.map_popup_window, null);
            mapPopupPic=(CircleImageView)popupWindow.findViewById(R.id.map_popup_pic);
            pWlabel=(TextView)popupWindow.findViewById(R.id.map_popup_label);
            popupWindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the values that mLocation, picUrl and label hold at tap time, so a
                    // place text changed by a COORD reply is included.
                    startActivity(new Intent(mContext, DialogActivity.class)
                            .putExtra("userId", userId)
                            .putExtra("mLocation", mLocation)
                            .putExtra("picUrl", picUrl)
                            .putExtra("label",label));
                }
            });
        }
        mInfoWindow = new InfoWindow(popupWindow, point, -88);
        pWlabel.setText(label);
        // No image load starts for an empty avatar URL, and the view keeps what it already shows.
        if(!TextUtils.isEmpty(picUrl)){
            AnlBitmap.create(this).display(mapPopupPic,picUrl);
        }
        mBaiduMap.showInfoWindow(mInfoWindow);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the coordinate is taken from a new intent. userId and mLocation keep their first
        // values, and no new LOC request is sent.
        coodr = intent.getStringExtra("coodr");
        refreshMapView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initNewMessageListener() {

        // Subscribes only to new-message events. onStart calls this on every return to the
        // foreground, which matches the unregister in onStop.
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage
        });
    }
    /**
     * 新消息监听
     * 包括设备发送给易孝宝的消息
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: //接收到消息
                EMMessage message = (EMMessage)event.getData();
                Log.e(TAG, "EventNewMessage" + message.getBody());
                if (message.getType() == EMMessage.Type.TXT){
                    TextMessageBody body = (TextMessageBody) message.getBody();
                    // A device reply is "####"-separated text whose second field is COORD. For
                    // example, "X####COORD####30.5,114.3####Some place" gives s[2] as the
                    // coordinate and s[3] as the place text. Messages with three or fewer fields
                    // are ignored here.
                    String s[] = body.getMessage().split("####");
                    if (s.length > 2 && s[1].equalsIgnoreCase("COORD")){
                        coodr = s[2];
                        // The map work is posted to the UI thread. coodr is already set when the
                        // runnable reads it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshMapView();
                            }
                        });
                        // The place text is optional; an absent or empty fourth field keeps the
                        // previous mLocation.
                        if ((s.length > 3) && (!TextUtils.isEmpty(s[3]))){
                            mLocation = s[3];
                        }
                        try {
                            // Blocks the calling thread for three seconds before the next LOC
                            // request, which spaces out the repeated polls.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        getLocation(userId);

                        // 清除命令消息
                        EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
                        // Removes the handled COORD reply from the device's conversation so it
                        // does not remain as chat history.
                        conversation.removeMessage(message.getMsgId());
                    }

                }
                // Checked for every new message, text or not. A message flagged with the boolean
                // CMD attribute is marked read and then removed from its conversation.
                if (message.getBooleanAttribute("CMD",false) == true){

                    EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
                    conversation.markMessageAsRead(message.getMsgId());
                    conversation.removeMessage(message.getMsgId());
                }
                break;
            default:
                break;
        }

    }

    private void getLocation(String toUsername){
        // The request is a fixed text message to the device; its reply comes back as a COORD
        // message that onEvent handles.
        YXBApplication.hxSDKHelper.SendMessage(toUsername, "ANL####LOC");

    }
}
