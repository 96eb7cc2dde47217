/*
 * Picking a song on the music screen for a bound device must send the device a MUSIC command with
 * that song's URL; the screen then closes and a toast names the song.
 */
package com.telvivan.phone.wxb.ui.music;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MusicActivityTest extends AppTestBase {
	private static final String DEVICE = "18900000041";

	@Test
	public void chosenSongReachesDevice() throws Exception {
		server.addUser("13800000041", "secret123", "小明");
		server.addDevice(DEVICE, "爷爷");
		server.bindDevice(DEVICE, "13800000041");
		server.addMusic("茉莉花", "http://media.example/jasmine.mp3");
		server.addMusic("月亮代表我的心", "http://media.example/moon.mp3");
		login("13800000041", "secret123");
		final MusicActivity music = start(MusicActivity.class, new Intent(app(), MusicActivity.class).putExtra("userId", DEVICE));
		final ListView lv = music.findViewById(R.id.music_lv);
		waitFor("songs listed", () -> lv.getChildCount() == 2);
		// Position 1 is the second song added, so the device must get the moon.mp3 URL and the
		// toast must name 月亮代表我的心.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		waitFor("device to get the song", () -> server.received(DEVICE).contains("ANL####MUSIC####http://media.example/moon.mp3"));
		waitFor("screen to close", music::isFinishing);
		assertEquals("成功点播音乐：月亮代表我的心", ShadowToast.getTextOfLatestToast());
	}
}
