/*
 * Drives CameraActivity to check several behaviours: it opens the camera and sizes the preview,
 * saves pictures and returns their path, colours the focus button, logs by build type, and applies
 * preferences on resume. Most tests begin with start(), which builds the activity and then fires
 * the fake preview surface's callbacks. They then act by click or key and inspect the camera,
 * toast, log, media player and activity result. Preferences written through mPref must be
 * committed before start() or before a pause and resume to take effect.
 */
package com.galnevia.android.c2t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Runs the app in Robolectric, whose shadows stand in for the camera, the preview surface, the
 * media player and the storage.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	/**
	 * The same default store the activity reads, so writes here steer its behaviour.
	 */
	private final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<CameraActivity> mController;
	private CameraActivity mActivity;
	/**
	 * Kept so tests can emit further size changes or destroy the surface after start().
	 */
	private ShadowSurfaceView.FakeSurfaceHolder mHolder;

	/** Launches CameraActivity and has the host create and size its preview surface. */
	private Camera start(int w, int h) {
		// setup() takes the activity through create, start and resume, but the fake surface fires
		// no callbacks by itself, so the lines below act for the host.
		mController = Robolectric.buildActivity(CameraActivity.class).setup();
		mActivity = mController.get();
		SurfaceView preview = mActivity.findViewById(R.id.CameraPreviewView);
		mHolder = shadowOf(preview).getFakeSurfaceHolder();
		// Created is sent before changed, the order the host uses, with the requested width and
		// height.
		for (SurfaceHolder.Callback c : mHolder.getCallbacks())
			c.surfaceCreated(mHolder);
		mHolder.emitSurfaceChanged(PixelFormat.OPAQUE, w, h);
		// Reads the private field mCamera of the preview view, so renaming that field breaks every
		// test using the returned camera.
		return ReflectionHelpers.getField(preview, "mCamera");
	}

	private void press(int keyCode) {
		// Only a key-down event is sent; the activity is expected to act on it alone.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Asserts that the activity finished with the path of a picture saved in that folder. */
	private void assertSavedIn(String folder) {
		ShadowActivity shadow = shadowOf(mActivity);
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// FileName holds the saved path; its parent must be the folder under external storage, and
		// its name must be eight digits, an underscore, six digits and .jpg.
		File saved = new File(shadow.getResultIntent().getStringExtra("FileName"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), folder), saved.getParentFile());
		assertTrue(saved.getName().matches("\\d{8}_\\d{6}\\.jpg"));
		assertTrue(saved.exists());
	}

	private void assertFinishedWithoutResult() {
		assertTrue(mActivity.isFinishing());
		assertNull(shadowOf(mActivity).getResultIntent());
	}

	@Test
	public void cameraScreenOpensCameraAndStartsPreview() {
		Camera camera = start(320, 240);

		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(mHolder, shadowOf(camera).getPreviewDisplay());
		Camera.Parameters parameters = camera.getParameters();
		assertEquals(320, parameters.getPreviewSize().width);
		// For a 320x240 surface, the preview is expected 320 wide and the picture 800 wide.
		assertEquals(800, parameters.getPictureSize().width);

		// Destroying the surface must release the camera.
		for (SurfaceHolder.Callback c : mHolder.getCallbacks())
			c.surfaceDestroyed(mHolder);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void previewSizeMatchesAspectRatioFirstThenHeight() {
		// The host keeps one parameter set per camera id, shared by every Camera that it opens.
		Camera camera = Camera.open();
		// Adds an 800x480 preview size to the shared set; releasing lets the activity open the
		// camera again.
		shadowOf(camera.getParameters()).addSupportedPreviewSize(800, 480);
		camera.release();

		start(800, 480);
		// This is the released camera, but it shares the parameter set, so it still shows the size
		// the activity chose.
		Camera.Parameters parameters = camera.getParameters();
		assertEquals(800, parameters.getPreviewSize().width);

		// No offered size has the 4:1 ratio of 1000x250, so the choice falls to height and the
		// 320-wide size is expected.
		mHolder.emitSurfaceChanged(PixelFormat.OPAQUE, 1000, 250);
		assertEquals(320, parameters.getPreviewSize().width);
	}

	@Test
	public void shutterButtonOrCameraKeySavesPictureAndReturnsItsPath() {
		start(320, 240);
		mActivity.findViewById(R.id.ButtonShutter).performClick();
		assertSavedIn("Camera2Tweet");

		// A fresh activity is needed because the first one finished after saving.
		start(320, 240);
		press(KeyEvent.KEYCODE_CAMERA);
		assertSavedIn("Camera2Tweet");
	}

	@Test
	public void folderThatCantBeMadeGivesToastAndNoResult() {
		// With filepath set to dcim and no DCIM folder made first, saving is expected to fail at
		// folder creation.
		mPref.edit().putString("filepath", "dcim").commit();
		start(320, 240);
		press(KeyEvent.KEYCODE_CAMERA);

		assertEquals(mActivity.getString(R.string.exception_cant_create_folder), ShadowToast.getTextOfLatestToast());
		assertFinishedWithoutResult();
	}

	@Test
	public void autoFocusTurnsButtonGreyThenGreenOrRed() {
		Camera camera = start(320, 240);
		Button button = mActivity.findViewById(R.id.ButtonAutoFocus);

		// Grey marks focusing in progress until the shadow delivers the callback result.
		button.performClick();
		assertEquals(Color.GRAY, button.getCurrentTextColor());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(Color.GREEN, button.getCurrentTextColor());

		// The focus key takes the same path as the button.
		press(KeyEvent.KEYCODE_FOCUS);
		assertEquals(Color.GRAY, button.getCurrentTextColor());
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		assertEquals(Color.RED, button.getCurrentTextColor());
	}

	@Test
	public void cancelButtonOrBackKeyFinishesWithoutPicture() {
		start(320, 240);
		mActivity.findViewById(R.id.ButtonCancel).performClick();
		assertFinishedWithoutResult();

		start(320, 240);
		press(KeyEvent.KEYCODE_BACK);
		assertFinishedWithoutResult();
	}

	private boolean logged(int priority) {
		// True when any line under the tag Camera2Tweet has the given priority.
		return ShadowLog.getLogsForTag("Camera2Tweet").stream().anyMatch(item -> item.type == priority);
	}

	@Test
	public void verboseLogOnlyInDebuggableBuildErrorLogAlways() {
		// Focus with no preview surface: the key gives a verbose line, the missing camera an error.
		mActivity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		press(KeyEvent.KEYCODE_FOCUS);
		assertFalse(logged(Log.VERBOSE));
		assertTrue(logged(Log.ERROR));

		// Clears earlier lines so the next check sees only the second activity's log.
		ShadowLog.clear();
		shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// A new activity is built after marking the package debuggable, and that one is expected
		// to log verbose lines.
		mActivity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		press(KeyEvent.KEYCODE_FOCUS);
		assertTrue(logged(Log.VERBOSE));
	}

	@Test
	public void settingsMenuOpensSettingsThatStoreAChange() {
		start(320, 240);
		// Item 0 is expected to start SettingActivity, which is then built from the started
		// intent.
		mActivity.onOptionsItemSelected(shadowOf(mActivity).getOptionsMenu().getItem(0));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(mActivity).getNextStartedActivity()).setup().get();

		ListView list = settings.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Three preferences are listed; clicking the first is expected to store show_buttons as
		// false.
		list.performItemClick(null, 0, 0);
		assertFalse(mPref.getBoolean("show_buttons", true));
	}

	@Test
	public void settingsApplyOnResume() {
		// All three settings are stored before start(), so the first resume already applies them.
		mPref.edit().putBoolean("show_buttons", false).putBoolean("use_sound_of_autofocus", true).putString("filepath", "dcim").commit();
		int sound = R.raw.autofocus;
		// Gives the shadow player a duration of 100 and no preparation delay for the autofocus
		// sound's resource URI, so that source can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.galnevia.android.c2t/" + sound),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// A one-element array lets the lambda hand out the shadow of the player the activity
		// creates.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		// Creates DCIM so the later save into DCIM/Camera can succeed.
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdir();

		Camera camera = start(320, 240);
		View buttons = mActivity.findViewById(R.id.LayoutCameraButton);
		assertEquals(View.INVISIBLE, buttons.getVisibility());
		mPref.edit().putBoolean("show_buttons", true).commit();
		// show_buttons is expected to take effect on resume rather than when the preference
		// changes.
		mController.pause().resume();
		assertEquals(View.VISIBLE, buttons.getVisibility());

		press(KeyEvent.KEYCODE_FOCUS);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A successful focus with the sound setting on is expected to start the autofocus sound.
		assertEquals(sound, player[0].getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

		// Turning the sound off, or ending the screen, releases the player.
		mPref.edit().putBoolean("use_sound_of_autofocus", false).commit();
		mController.pause().resume();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		mPref.edit().putBoolean("use_sound_of_autofocus", true).commit();
		// The sound is switched back on so a player exists for the release check on destroy below.
		mController.pause().resume();

		press(KeyEvent.KEYCODE_CAMERA);
		// filepath dcim maps to DCIM/Camera here, where DCIM now exists.
		assertSavedIn("DCIM/Camera");
		mController.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
	}
}
