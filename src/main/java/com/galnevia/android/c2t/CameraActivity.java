/*
 * Runs a camera screen that captures one JPEG and hands its path back to the activity that started
 * it. The shutter button or the hardware camera key calls takePicture, which builds a dated path
 * inside a folder chosen by the "filepath" preference. It then passes that path to
 * CameraPreviewView and starts the capture. The preview's listener sets the result code and the
 * "FileName" extra, then finishes. The focus button or key greys the focus button until the
 * listener colours it green or red, optionally playing a sound. onResume reapplies the
 * button-visibility and focus-sound preferences each time the screen returns.
 */
package com.galnevia.android.c2t;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 本アプリのカメラActivity
 *
 */
public class CameraActivity extends Activity {

	private CameraPreviewView mPreview;
	private ImageButton mShutter;
	private Button mAutoFocus;
	private ImageButton mCancel;

	/**
	 * Stays null until the first shutter press builds it; later presses in the same activity reuse
	 * that path.
	 */
	private String mFilename = null;

	/**
	 * Present only while the "use_sound_of_autofocus" preference is on; onResume creates it or
	 * releases it.
	 */
	private MediaPlayer mSound = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.getInstance().setDebug(Logger.isDebuggable(this));

		setContentView(R.layout.camera);

		mPreview = findViewById(R.id.CameraPreviewView);
		// This one listener carries both the capture outcome and the focus outcome, so it must be
		// set before any shutter or focus input.
		mPreview.setOnPictureTakenListener(new CameraPreviewView.PictureTakenCallBack() {

			@Override
			public void onPictureTaken(int result) {
				Intent i = new Intent();
				i.putExtra("FileName", mFilename);
				// The preview passes RESULT_OK when the JPEG was written and RESULT_CANCELED when
				// writing failed; in both cases the caller gets the path under "FileName".
				setResult(result, i);
				finish();
			}

			@Override
			public void onAutoFocused(boolean success) {
				if (success) {
					Logger.putLog("AutoFocus Success!");
					mAutoFocus.setTextColor(Color.GREEN);

					if (mSound != null) {
						// Rewinding lets the same player replay on every successful focus without
						// creating a new one.
						mSound.seekTo(0);
						mSound.start();
					}

				} else {
					Logger.putLog("AutoFocus Failure!");
					mAutoFocus.setTextColor(Color.RED);
				}
			}

		});
		mShutter = findViewById(R.id.ButtonShutter);
		mShutter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				takePicture();

			}

		});

		mAutoFocus = findViewById(R.id.ButtonAutoFocus);
		mAutoFocus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Grey marks the focus as pending until onAutoFocused recolours the button.
				mAutoFocus.setTextColor(Color.GRAY);
				mPreview.autoFocus();

			}

		});

		mCancel = findViewById(R.id.ButtonCancel);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 「シャッターボタンを表示」設定に応じて表示・非表示設定
		View b = findViewById(R.id.LayoutCameraButton);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The default is true, so the buttons stay shown until the setting is turned off;
		// INVISIBLE keeps their layout space.
		if (!prefs.getBoolean("show_buttons", true)) {
			b.setVisibility(View.INVISIBLE);
		}
		else {
			b.setVisibility(View.VISIBLE);
		}

		// 設定に応じて mSound を初期化
		if (prefs.getBoolean("use_sound_of_autofocus", false)) {
			if (mSound == null)
				mSound = MediaPlayer.create(this, R.raw.autofocus);
		}
		else {
			if (mSound != null)
				mSound.release();
			mSound = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSound != null)
			mSound.release();
	}

	/**
	 * ハードウェアカメラボタン、及び半押し状態をフックする
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the first key-down acts, so holding a key does not fire repeated captures or focus
		// runs; other keys and key-up events go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
				Logger.putLog("KEYCODE_CAMERA");
				takePicture();
				return true;
			}

			if (event.getKeyCode() == KeyEvent.KEYCODE_FOCUS) {
				Logger.putLog("KEYCODE_FOCUS");
				mAutoFocus.setTextColor(Color.GRAY);
				mPreview.autoFocus();
				return true;
			}

			// バックキーでCameraActivityを終わらせる
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * 撮影処理を行う
	 */
	private void takePicture() {
		// The path is built once, so a second press retries into the same file.
		if (mFilename == null) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// "dcim" selects DCIM/Camera; any other value, including the default "original",
			// selects Camera2Tweet.
			String pref = prefs.getString("filepath", "original");

			File c2tdir = getSavingDirectory(pref);
			// Without a folder the picture cannot be saved, so the activity closes without setting
			// a result.
			if (c2tdir == null) {
				Toast.makeText(getApplicationContext(),
						R.string.exception_cant_create_folder,
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mFilename = c2tdir.getPath() + File.separator + getDatedFileName();

			Logger.putLog(mFilename);
		}

		mPreview.setFilename(mFilename);
		mPreview.takePicture();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item uses Menu.NONE (0) as its id, which onOptionsItemSelected matches to
		// open SettingActivity.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getResources().getText(R.string.optionmenu_settings))
			.setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.NONE:
			Intent i = new Intent(this, SettingActivity.class);
			startActivity(i);
			break;
		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 保存ディレクトリを取得する
	 *
	 * @param pref 設定値
	 * @return ディレクトリのFile。失敗時はnull。
	 */
	public static File getSavingDirectory(String pref) {
		File c2tdir;
		if (pref.equals("dcim"))
			c2tdir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "DCIM/Camera");
		else
			c2tdir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Camera2Tweet");
		// mkdir creates only the last path level, so this returns null when that level is missing
		// and cannot be made.
		if (!c2tdir.exists() && !c2tdir.mkdir()) {
			Logger.putLog("mkdir() failure.");
			c2tdir = null;
		}
		return c2tdir;
	}

	/**
	 * 現在日時に従う、ファイル名用の文字列を返す
	 *
	 * @return 現在日時に従う、ファイル名用の文字列
	 */
	public static String getDatedFileName() {

		Calendar myCal = Calendar.getInstance();
		// The name follows yyyyMMdd_HHmmss plus ".jpg" in the default time zone, so two captures
		// in the same second get the same name.
		DateFormat myFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

		return myFormat.format(myCal.getTime()) + ".jpg";

	}

}
