/*
 * Shows the avatar, nickname and username held by UserInfo, and lets the user change the nickname
 * or the avatar. For the nickname, a dialog collects the text and setNickname posts it. When the
 * server returns ret "0", the label is updated, the value is stored and a "user_set" broadcast is
 * sent. The avatar change is chained through request codes: photoDialog starts either the gallery
 * picker or the camera writing into tempFile. onActivityResult turns the result into a file path
 * and starts CropActivity. The crop result's "bitmap" bytes are then decoded, saved as a PNG named
 * after the username, shown rounded and uploaded by sendMediaFile. On success, sendMediaFile
 * stores the saved path and broadcasts "user_set". tempFile and headImgFile carry state between
 * these steps.
 */
package com.telvivan.phone.wxb.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.utils.Constant;
import com.telvivan.phone.wxb.utils.ImageTool;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.telvivan.phone.wxb.widgets.cropview.CropActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends AnlActivity {
	
	/* 请求码 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	private static final int SET_NICKNAME_REQUEST = 4;// 设置昵称
	
	/**
	 * Set when the camera option is chosen and read back in onActivityResult; it stays null until
	 * then, which the take-photo branch checks.
	 */
	private File tempFile;
	
	/**
	 * Assigned in saveBitmap and read later by the upload success callback, which stores its path
	 * as the avatar path.
	 */
	private File headImgFile;
	
	@ViewInject(id = R.id.user_info_actionbar)
	YXBActionbar actionbar;
	
	@ViewInject(id = R.id.user_info_iv_avatar)
	ImageView avatarIV;
	
	@ViewInject(id = R.id.user_info_tv_nick)
	TextView nickTV;
	
	@ViewInject(id = R.id.user_info_tv_username)
	TextView usernameTV;
	
	@ViewInject(click = "onClick", id = R.id.user_info_rlayout_avatar)
	RelativeLayout avatarLayout;
	
	@ViewInject(click = "onClick", id = R.id.user_info_rlayout_nick)
	RelativeLayout nickLayout;
	
	@ViewInject(click = "onClick", id = R.id.user_info_rlayout_username)
	RelativeLayout userLayout;
	
	private Context mContext;
	
	private UserInfo mUserInfo;
	
	/**
	 * The username row is also wired to this method, but it falls to default and does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
 		case R.id.user_info_rlayout_avatar:
 			photoDialog();
			break;
		case R.id.user_info_rlayout_nick:
			nickDialog();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_info);
		
		mContext = this;
		mUserInfo = new UserInfo(mContext);
		
		actionbar.setTitle("个人信息");
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		}, -1);
		
		// The avatar is shown only when a stored path points to a file that exists; otherwise the
		// layout's own image stays.
		String path = mUserInfo.getAvatarPath();
		if (path != "") {
			File f = new File(path);
			if (f.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(path);
				// The second argument, 30, is the corner radius passed to the rounding helper, the
				// same value used after a new avatar is saved.
				avatarIV.setImageBitmap(ImageTool.getRoundedCornerBitmap(bm, 30));
			}
		}
		nickTV.setText(mUserInfo.getNickname());
		usernameTV.setText(mUserInfo.getUsername());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for all three request codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_REQUEST_TAKEPHOTO:
				System.out.println("MineFragment onActivityResult");
				// The camera writes to the file passed through EXTRA_OUTPUT, so data is not read
				// here; the file's existence shows that a photo was written.
				if (tempFile != null && tempFile.exists()) {
					// 启动裁剪
					startCropActivity(tempFile.getPath());
					System.out.println("当选择从拍照获取图片时" + tempFile.getPath());
				}
				break;
			case PHOTO_REQUEST_GALLERY:
				if (data != null) {

					// The gallery returns a content Uri, and the query resolves it to a file path
					// from the DATA column; CropActivity receives that path under "path".
					String[] proj = { MediaStore.Images.Media.DATA };

					// 查询多媒体数据库
					Cursor actualimagecursor = managedQuery(data.getData(), proj, null, null, null);
					
					// 获得图片路径所在列的索引值
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					
					// 将光标移至开头 ，这个很重要，不小心很容易引起越界
					actualimagecursor.moveToFirst();
					
					// 最后根据索引值获取图片路径
					String img_path = actualimagecursor.getString(actual_image_column_index);

					// 启动裁剪
					startCropActivity(img_path);
					System.out.println("当选择从本地获取图片时" + img_path);
				}
				break;
			// CropActivity returns the cropped image as encoded bytes under the "bitmap" extra,
			// which setPicToView decodes.
			case PHOTO_REQUEST_CUT:
				if (data != null) {
					// 设置到头像
					setPicToView(data);
				}
				break;
			default:break;
			}
		}
	}
	
	private void nickDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_nick, (ViewGroup) findViewById(R.id.dialog_nick));
		
  		final Dialog dialog = new Dialog(this, R.style.dialog);
  		
  		dialog.setContentView(layout);
  		dialog.show();
  		
  		final EditText et = (EditText) layout.findViewById(R.id.dialog_nick_et);
  		et.setHint("请输入昵称");
  		Button btn = (Button) layout.findViewById(R.id.dialog_nick_btn);
  		
  		btn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final String nick = et.getText().toString();
				// An empty entry just closes the dialog without sending a request.
				if (nick != null) {
					if (nick.length() > 0) {
						setNickname(nick);
					}
					dialog.dismiss();
				}
			}
		});
	}
	
	private void setNickname(final String nick) {
		AnlHttp ah = new AnlHttp();
		AjaxParams params = new AjaxParams();
    	params.put("token", mUserInfo.getToken());
    	params.put("User[nickname]", nick);
    	
    	// nick is final so the callback can apply it to the label and to UserInfo, but only after
    	// the server answers with ret "0".
    	ah.post(Constant.ANL_BASE_CHAT_PATH + "api/user/update", params, new AjaxCallBack<String>() {
    		@Override
    		public void onSuccess(String response) {
    			super.onSuccess(response);
    			
    			d(response);
    			
    			try {
					JSONObject json = new JSONObject(response);
					String flag = json.getString("ret");
					if (flag.equals("0")) {
						nickTV.setText(nick);
						mUserInfo.setNickname(nick);
						// Lets any registered receiver refresh its user display; the same action
						// is sent after a successful avatar upload.
						sendBroadcast(new Intent().setAction("user_set"));
						Toast.makeText(mContext, "设置昵称成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "设置昵称失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}	
		});
	}
	
	private void photoDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_photo, (ViewGroup) findViewById(R.id.dialog_photo));
		
  		final Dialog dialog = new Dialog(this, R.style.dialog);
  		
  		dialog.setContentView(layout);
  		dialog.show();
  		
  		LinearLayout albumBtn = (LinearLayout) layout.findViewById(R.id.dialog_photo_llayout_album);
  		LinearLayout cameraBtn = (LinearLayout) layout.findViewById(R.id.dialog_photo_llayout_camera);
  		
  		albumBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});
  		
  		cameraBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// A new timestamp-named file is created in the external storage root for each
				// capture, and onActivityResult later reads it back.
				tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
				startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
			}
		});
	}
	
    /**
     * 保存裁剪之后的图片数据
     */
    private void setPicToView(Intent picdata) {
    	// decodeByteArray returns null for bytes it cannot decode, in which case nothing is saved
    	// or uploaded.
    	byte[] b = picdata.getByteArrayExtra("bitmap");
    	Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
    	
        if (bitmap != null) {
        	saveBitmap(bitmap);
        }
    }
    
    public void saveBitmap(Bitmap bitmap) {
    	
    	// The yxb/headImg directory under external storage is created on the first save and reused
    	// afterwards.
    	File tf = new File(Environment.getExternalStorageDirectory().getPath() + "/yxb/headImg");
    	
    	if(!tf.exists()){
    	     tf.mkdirs();
    	}
    	
    	// There is one file per username, so each new avatar overwrites the previous one; for
    	// example, username "alice" gives yxb/headImg/alice.png.
    	headImgFile = new File(Environment.getExternalStorageDirectory().getPath() + "/yxb/headImg/" + mUserInfo.getUsername() + ".png");
    	FileOutputStream out;
    	try {
    		out = new FileOutputStream(headImgFile);
    		// PNG is lossless, so Android ignores the quality value 90 for this format.
    		bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
    		out.flush();
    		out.close();
    		Log.i("Save", "已经保存");
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	// The rounded image is shown before the upload finishes, so the view changes even if the
    	// server later rejects the upload.
    	avatarIV.setImageBitmap(ImageTool.getRoundedCornerBitmap(bitmap, 30));
        
        sendMediaFile(headImgFile.getPath());
    }
    
	private void sendMediaFile(String pathToOurFile) {
	     AjaxParams params = new AjaxParams();
	     try {
			// AjaxParams.put with a File declares FileNotFoundException; in that case a toast is
			// shown and no request is sent.
			params.put("userfile", new File(pathToOurFile));
		} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(mContext, "上传头像失败", Toast.LENGTH_SHORT).show();
				return;
		}
	     
	     params.put("token", mUserInfo.getToken());
	     
	     AnlHttp ah = new AnlHttp();
	     ah.post(Constant.ANL_BASE_CHAT_PATH + "api/user/uploadAvatar", params, new AjaxCallBack<String>() {
	         @Override
	         public void onFailure(Throwable t, int errorNo, String strMsg) {
	             super.onFailure(t, errorNo, strMsg);
	         }

	         @Override
	         public void onLoading(long count, long current) {
	             super.onLoading(count, current);
	         }

	         @Override
	         public void onSuccess(String response) {

	        	 Log.d("ret", response);
	        	 try {
					JSONObject json = new JSONObject(response);
					String flag = json.getString("ret");
					if (flag.equals("0")) {
						Toast.makeText(mContext, "上传头像成功", Toast.LENGTH_SHORT).show();
						
						UserInfo userInfo = new UserInfo(mContext);
						// The local path is stored only after the server accepts the upload, so
						// onCreate shows this image on the next visit.
						userInfo.setAvatarPath(headImgFile.getPath());
						
						sendBroadcast(new Intent().setAction("user_set"));
					} else {
						Toast.makeText(mContext, "上传头像失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	         }
	     });
	    }
	
    /**
     * 使用系统当前日期加以调整作为照片的名称
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The format gives the literal IMG, an underscore, an eight-digit date, an underscore and
        // a six-digit 24-hour time, and ".png" is appended. Because it resolves only to the
        // second, two captures in the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".png";
    }
    
    /**
     * The chosen image path goes out as the "path" extra, and the cropped result comes back under
     * PHOTO_REQUEST_CUT.
     */
    private void startCropActivity(String path) {
    	Intent intent  = new Intent(mContext, CropActivity.class);
    	intent.putExtra("path", path);
    	startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
}
