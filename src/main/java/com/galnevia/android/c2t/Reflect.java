/*
 * Calls the camera size methods named by string through reflection on Camera.Parameters, so
 * callers get null instead of an exception when a method cannot be called.
 */
package com.galnevia.android.c2t;

import android.hardware.Camera;

import java.util.List;

/**
 * Calls the camera methods that older platforms lack by reflection.
 *
 */
public class Reflect {

	/**
	 * Camera.Parameters#getSupportedPreviewSizes() を呼び出す
	 * @param parameters カメラのパラメータ
	 * @return サポートされるプレビューサイズのリスト。メソッドが無い場合はnull。
	 */
	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
		return getSizes(parameters, "getSupportedPreviewSizes");
	}

	/**
	 * Camera.Parameters#getSupportedPictureSizes() を呼び出す
	 * @param parameters カメラのパラメータ
	 * @return サポートされる画像サイズのリスト。メソッドが無い場合はnull。
	 */
	public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters parameters) {
		return getSizes(parameters, "getSupportedPictureSizes");
	}

	@SuppressWarnings("unchecked")
	private static List<Camera.Size> getSizes(Camera.Parameters parameters, String name) {
		try {
			// getMethod finds only a public method with no parameters; missing methods, access
			// errors and failures inside the call all reach the catch below.
			return (List<Camera.Size>) Camera.Parameters.class.getMethod(name).invoke(parameters);
		} catch (Exception e) {
			// Every failure is logged and turned into null, so callers must check for null before
			// using the list.
			Logger.putLog(e.toString());
			return null;
		}
	}
}
