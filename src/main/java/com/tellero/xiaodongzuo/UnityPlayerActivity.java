/*
 * Hosts the Unity player as the activity's whole content view and connects it to SXPluginSDK.
 * onCreate builds the player, then hands this activity and the player to SXPluginSDK.Init. Each
 * lifecycle callback notifies SXPluginSDK first, then the framework, then the player; on destroy,
 * the player quits before super runs. Activity and permission results go to SXPluginSDK before
 * super. Key, touch and generic motion events are injected straight into the player.
 */
package com.tellero.xiaodongzuo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.jalretro.sxpluginsdk.SXPluginSDK;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before content is set, which is why this comes ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// Runs only after the player exists and is the content view, so SXPluginSDK receives a
		// live player.
		SXPluginSDK.Init(this, mUnityPlayer);
	}

	protected void onNewIntent(Intent intent)
	{
		// Replace the stored intent so getIntent() returns the latest one.
		setIntent(intent);
	}

	@Override
	protected void onDestroy()
	{
		SXPluginSDK.onDestroy();
		// The player is shut down before the framework tears the activity down.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		SXPluginSDK.onPause();
		super.onPause();
		// The player pauses after the framework's pause, mirroring onResume, where it resumes
		// last.
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume()
	{
		SXPluginSDK.onResume();
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	protected void onStart()
	{
		SXPluginSDK.onStart();
		super.onStart();
		mUnityPlayer.start();
	}

	@Override
	protected void onStop()
	{
		SXPluginSDK.onStop();
		super.onStop();
		mUnityPlayer.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SXPluginSDK.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grants) {
		SXPluginSDK.onRequestPermissionsResult(requestCode, permissions, grants);
		super.onRequestPermissionsResult(requestCode, permissions, grants);
	}

	//---------------------------------------------------------------------------------
	// 不相关功能
	//---------------------------------------------------------------------------------

	public void onBackPressed()
	{
		// Default back handling, such as finishing the activity, happens only when SXPluginSDK
		// reports false.
		if (SXPluginSDK.onBackPressed()) return;
		super.onBackPressed();
	 }

	// Low Memory Unity
	public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	// Trim Memory Unity
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the critical running level alerts Unity; other trim levels reach only the
		// framework.
		if(level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			mUnityPlayer.lowMemory();
		}
	}

	// Notify Unity of the configuration change.
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Force event injection of multiple key events by overriding dispatchKeyEvent().
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Multiple-key events bypass normal dispatch, while every other key event takes the
		// default path and can reach onKeyDown or onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
	/**
	 * The returned value is whatever injectEvent reports, so the framework treats the event as
	 * handled exactly when Unity does.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
	public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
	public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }
	//---------------------------------------------------------------------------------
}
