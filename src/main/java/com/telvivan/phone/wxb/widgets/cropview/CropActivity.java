/*
 * Shows the largest centred square of the image file named by the "path" extra, scaled down to at
 * most 300px a side. Pressing OK returns it as PNG bytes in the "bitmap" extra with RESULT_OK. The
 * left action-bar button finishes with no result set. onClick depends on cropped having been set
 * in onCreate.
 */
package com.telvivan.phone.wxb.widgets.cropview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import java.io.ByteArrayOutputStream;

/**
 * 裁剪头像：取图片中间最大的正方形，确定后以PNG字节返回（extra "bitmap"）
 */
public class CropActivity extends AnlActivity {
	private static final int MAX_SIZE = 300;

	/**
	 * ViewInject ties these fields to layout ids, and its click attribute names onClick as the OK
	 * button's handler.
	 */
	@ViewInject(id = R.id.crop_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.crop_iv)
	ImageView cropIV;
	@ViewInject(click = "onClick", id = R.id.crop_btn_ok)
	Button okBtn;

	private Bitmap cropped;

	public void onClick(View v) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument does not change the output.
		cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
		setResult(RESULT_OK, new Intent().putExtra("bitmap", out.toByteArray()));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		actionbar.setTitle("裁剪头像");
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		}, -1);
		Bitmap bm = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
		// For an 800x600 image, size is 600, the x start is 100 and the y start is 0; the 600px
		// square is then scaled to 300x300.
		int size = Math.min(bm.getWidth(), bm.getHeight());
		cropped = Bitmap.createBitmap(bm, (bm.getWidth() - size) / 2, (bm.getHeight() - size) / 2, size, size);
		if (size > MAX_SIZE) {
			cropped = Bitmap.createScaledBitmap(cropped, MAX_SIZE, MAX_SIZE, true);
		}
		cropIV.setImageBitmap(cropped);
	}
}
