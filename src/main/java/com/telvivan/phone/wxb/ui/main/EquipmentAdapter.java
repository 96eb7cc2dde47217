/*
 * Binds device rows for a list view: each row shows a device's number, user id, nickname and an
 * online status read from the shared IMSDKHelper.online map, keyed by number. Row taps open health
 * data, the map, device info or settings for that device, and a completed slide on the row's
 * SlideView places a call to its number. Listeners are rebuilt on every getView, so a recycled row
 * acts on the device it currently shows.
 */
package com.telvivan.phone.wxb.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.api.hx.utils.UserUtils;
import com.telvivan.phone.wxb.api.im.IMSDKHelper;
import com.telvivan.phone.wxb.models.EquipmentBean;
import com.telvivan.phone.wxb.ui.equipment.EquipInfoActivity;
import com.telvivan.phone.wxb.ui.equipment.EquipSettingActivity;
import com.telvivan.phone.wxb.ui.health.HealthActivity;
import com.telvivan.phone.wxb.widgets.SlideView;

import java.util.List;

public class EquipmentAdapter extends BaseAdapter{
	Context ctx;
	List<EquipmentBean> list = null;
	/**
	 * Passed to the row's SlideView on each getView.
	 */
	private ListView mListView;
	public EquipmentAdapter(Context ctx, List<EquipmentBean> list,ListView listView) {
        this.ctx = ctx;
        this.list = list;
        mListView=listView;
    }
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the bean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Swaps the list reference only; the caller must call notifyDataSetChanged for the rows to
	 * redraw.
	 */
	public void updateList(List<EquipmentBean> list){
		this.list=list;
	}
	

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		ViewHolder holder;
		// Inflates the row and caches its views on first use; recycled rows reuse the tagged
		// holder.
		if (view == null) {
			view = View.inflate(ctx, R.layout.list_item_equipment, null);
			holder = new ViewHolder();
			holder.nickname=(TextView) view.findViewById(R.id.list_item_equipment_nickname);
			holder.avatar=(ImageView) view.findViewById(R.id.list_item_equipment_avatar);
			holder.full_screen=(ImageView) view.findViewById(R.id.list_item_equipment_iv_full_screen);
			holder.number=(TextView) view.findViewById(R.id.list_item_equipment_number);
			holder.user_id=(TextView) view.findViewById(R.id.list_item_equipment_user_id);
			holder.menu_health=(LinearLayout) view.findViewById(R.id.list_item_equipment_menu_health);
			holder.menu_loc=(LinearLayout) view.findViewById(R.id.list_item_equipment_menu_loc);
			holder.menu_more=(LinearLayout) view.findViewById(R.id.list_item_equipment_menu_more);
			holder.slideView = (SlideView) view.findViewById(R.id.slider);
			holder.online=(Button) view.findViewById(R.id.list_item_equipment_online);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final EquipmentBean eb = list.get(index);
		holder.avatar.setBackgroundResource(R.drawable.equiment_default_screen);
		holder.number.setText(eb.getNumber());
		holder.user_id.setText(eb.getUser_id());
		// Captured as finals so the listeners below act on this position's device.
		final String user_id=eb.getUser_id();
		final String number=eb.getNumber();
		final String name=eb.getNickname();
		holder.nickname.setText(name);
		// A number with no entry yet is seeded as checking before its status is read.
		if(IMSDKHelper.online.get(number)==null){
			IMSDKHelper.online.put(number, IMSDKHelper.CHECKING);
		}
		// Status 1, 2 and 3 mean online over 3G, WIFI and wired network, and -1 means offline. Any
		// other value, including the seeded 0, shows the layout's own "检测中" on the offline
		// background, so a recycled row drops the status of the device it showed before.
		if(IMSDKHelper.online.get(number)==IMSDKHelper.IS_3G_ONLINE){
			holder.online.setText("3G在线");
			holder.online.setBackgroundResource(R.drawable.equipment_online);
		}else if(IMSDKHelper.online.get(number)==IMSDKHelper.IS_WIFI_ONLINE){
			holder.online.setText("WIFI在线");
			holder.online.setBackgroundResource(R.drawable.equipment_online);
		}else if(IMSDKHelper.online.get(number)==IMSDKHelper.IS_LAN_ONLINE){
			holder.online.setText("有线网络在线");
			holder.online.setBackgroundResource(R.drawable.equipment_online);
		}else if(IMSDKHelper.online.get(number)==IMSDKHelper.IS_OFFLINE){
			holder.online.setText("离线");
			holder.online.setBackgroundResource(R.drawable.equipment_offline);
		}else{
			holder.online.setText("检测中");
			holder.online.setBackgroundResource(R.drawable.equipment_offline);
		}
		
		
		holder.menu_health.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// HealthActivity reads this user_id extra to request that user's health records.
				Intent intent = new Intent(ctx, HealthActivity.class);
				intent.putExtra("user_id", user_id);
				ctx.startActivity(intent);
			}
			
		});
		
		holder.menu_loc.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The number goes in as userId, together with the coordinate and location from the
				// user info stored under that number.
				ctx.startActivity(new Intent(ctx, MapActivity.class).putExtra("userId", number)
						.putExtra("coodr", UserUtils.getUserInfo(number).getCoodr())
						.putExtra("mLocation", UserUtils.getUserInfo(number).getLocation()));
			}
			
		});
		
		holder.menu_more.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, EquipInfoActivity.class);
				intent.putExtra("user_id", user_id);
				intent.putExtra("number", number);
				intent.putExtra("name", name);
				ctx.startActivity(intent);
			}
			
		});
		
		holder.full_screen.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The settings screen gets the device number under the username key.
				Intent intent = new Intent(ctx,
						EquipSettingActivity.class);
				intent.putExtra("username", number);
				ctx.startActivity(intent);
			}
			
		});
		
		// Set on every bind so a recycled SlideView points at the current list view.
		holder.slideView.setListView(mListView);
		holder.slideView.setSlideListener(new SlideView.SlideListener() {
			
			@Override
			public void onDone(SlideView s) {
				// 拨打设备号码
				ctx.startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number)));
				s.resetDelayed();
			}
		});
		return view;
	}
	
	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	private static class ViewHolder {
		private ImageView avatar;
		private TextView user_id;
		private TextView nickname;
		private ImageView full_screen;
		private TextView number;
		private Button online;
		private LinearLayout menu_health;
		private LinearLayout menu_more;
		private LinearLayout menu_loc;
		private SlideView slideView;
	}

}
