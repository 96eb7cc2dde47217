/*
 * Reads every phone-number row from the system contacts, ordered by primary sort key, into
 * ContactManBean items. It shows them through ContactAdapter, with an AlphabetIndexer over the
 * same cursor for section jumps. The cursor stays open for the indexer and is closed in onDestroy.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ListView;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.ContactManBean;
import com.telvivan.phone.wxb.ui.adapter.ContactAdapter;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import java.util.ArrayList;
import java.util.List;

/**
 * 从手机通讯录选择联系人，按排序键分组显示
 */
public class ChooseLinkManActivity extends AnlActivity {

	@ViewInject(id = R.id.chooselinkman_bar)
	YXBActionbar chooseLinkManBar;

	@ViewInject(id = R.id.lv_contact)
	ListView lvContact;

	/**
	 * '#' comes first as the catch-all section, followed by A to Z; the indexer uses this order to
	 * define its sections.
	 */
	private static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private Cursor cursor;
	private List<ContactManBean> contacts = new ArrayList<ContactManBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_linkman);
		chooseLinkManBar.setTitle("选择联系人");
		chooseLinkManBar.setLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, -1);
		// The projection order matters: getString(0), getString(1) and getString(2), as well as
		// indexer column 2, rely on name, number and sort key being in these positions.
		cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY }, null, null,
				Phone.SORT_KEY_PRIMARY);
		while (cursor.moveToNext()) {
			ContactManBean contactManBean = new ContactManBean();
			contactManBean.setName(cursor.getString(0));
			contactManBean.setNumber(cursor.getString(1));
			contactManBean.setSortKey(getSortKey(cursor.getString(2)));
			contacts.add(contactManBean);
		}
		ContactAdapter adapter = new ContactAdapter(this, R.layout.adapter_contact, contacts, this);
		// Column 2 is SORT_KEY_PRIMARY, the same key the rows were ordered by, so the sections
		// follow the list order.
		adapter.setIndexer(new AlphabetIndexer(cursor, 2, ALPHABET));
		lvContact.setAdapter(adapter);
	}

	/**
	 * 排序键的首字母，非字母归入#
	 */
	private String getSortKey(String sortKeyString) {
		// Takes the first character in upper case: "zhang" gives "Z", while "3abc" gives "3",
		// which is not in ALPHABET, so it maps to "#". An empty sort key would make substring
		// throw.
		String key = sortKeyString.substring(0, 1).toUpperCase();
		return ALPHABET.contains(key) ? key : "#";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
	}
}
