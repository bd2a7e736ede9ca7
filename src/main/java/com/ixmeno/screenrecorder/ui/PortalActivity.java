/*
 * Main screen: a toolbar and a ViewPager with two tabs, the recorder page and the recordings list.
 * It handles two asynchronous answers. Screen-capture consent is stored on RecordService before a
 * countdown recording starts. Runtime permission results go to the one callback left pending by
 * checkPermission. A filename extra on the intent opens the list tab and is handed to the list
 * fragment as an argument, and back presses go to that fragment first.
 */
package com.ixmeno.screenrecorder.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ViewGroup;

import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.screenrecorder.CaptureApplication;
import com.ixmeno.screenrecorder.R;
import com.ixmeno.screenrecorder.service.RecordService;
import com.ixmeno.screenrecorder.service.RecordSession;

public class PortalActivity extends AppCompatActivity
{
	private static final String TAG = "PortalActivity";

	/**
	 * Used for every permission that checkPermission requests, whatever that permission is.
	 */
	public static final int REQ_PERM_STORAGE = 6248;
	public static final int REQ_PERM_SETTINGS = 6249;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Holds one callback only; a second checkPermission before the first answer replaces it, and
	 * it is not cleared after use.
	 */
	private PermissionCallback oPendingCallback;
	private RecListFragment oRecListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the theme applies to every view inflated afterwards.
		setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_portal);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);
			EventCollector.createEventActivityOpen(ACTIVITIES.ACT_PORTAL);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has built the pager, so an intent with a filename extra opens on the
		// list tab.
		if (getIntent()!=null && getIntent().hasExtra("filename"))
			mViewPager.setCurrentItem(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RecordSession.CREATE_SCREEN_CAPTURE )
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Log.d(TAG, "onActivityResult CREATE_SCREEN_CAPTURE OK");
				// Stored in static fields because RecordSession later builds its MediaProjection
				// from these two values.
				RecordService.nMediaRes = resultCode;
				RecordService.oMediaIntent = data;
				RecordService.startRecordWithCountdown(this, CaptureApplication.START_TIMER);
			}
			else
				Log.d(TAG, "onActivityResult CREATE_SCREEN_CAPTURE FAIL");
		}
		else
			super.onActivityResult(requestCode, resultCode, data);


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Only the first entry is read, since checkPermission asks for one permission at a time.
		if (permissions.length>=1 && oPendingCallback!=null)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				oPendingCallback.onPermit(permissions[0]);
			else
				oPendingCallback.onRestrict(permissions[0]);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void checkPermission(String sPermission, PermissionCallback oCallback)
	{
		// Before Android M, permissions are granted at install time, so the callback hears
		// onPermit at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(this, sPermission) == PackageManager.PERMISSION_GRANTED)
				oCallback.onPermit(sPermission);
			else
			{
				// onRequest fires before the system dialog opens; the stored callback later gets
				// onPermit or onRestrict from onRequestPermissionsResult.
				oCallback.onRequest(sPermission);
				oPendingCallback = oCallback;
			    requestPermissions(new String[]{sPermission}, REQ_PERM_STORAGE);
			}
		}
		else
			oCallback.onPermit(sPermission);
	}

	public void startStopRecording()
	{
		// When no recording is running, this asks the user for capture consent, and the answer
		// arrives in onActivityResult; otherwise it stops the running recording.
		if (!RecordService.isWorking)
		{
			MediaProjectionManager oProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			Intent intent = oProjectionManager.createScreenCaptureIntent();
			startActivityForResult(intent, RecordSession.CREATE_SCREEN_CAPTURE);
		}
		else
			RecordService.stopRecord(getApplicationContext());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
			EventCollector.createGAEventActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
			EventCollector.createGAEventActivityStop(this);
	}

	@Override
	public void onBackPressed()
	{
		// The list fragment gets the first chance; the activity handles back only when that
		// fragment is absent or returns false.
		if (oRecListFragment == null || !oRecListFragment.onBackPressed())
			super.onBackPressed();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Position 0 builds a new RecorderFragment on each call; every other position returns
			// the cached list fragment.
			if (position == 0 )
				return RecorderFragment.newInstance();
			else
			{
				if (oRecListFragment == null)
					oRecListFragment = RecListFragment.newInstance();

				// The filename extra is applied as the list fragment's arguments each time getItem
				// builds that page.
				if (getIntent()!=null && getIntent().hasExtra("filename"))
				{
					Bundle oArgs = new Bundle();
					oArgs.putString("filename", getIntent().getStringExtra("filename"));
					oRecListFragment.setArguments(oArgs);
				}

				return oRecListFragment;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// A recreated activity gets its fragments back from the fragment manager, without
			// getItem, so the list fragment is cached here too.
			Object oItem = super.instantiateItem(container, position);
			if (position == 1)
				oRecListFragment = (RecListFragment) oItem;
			return oItem;
		}

		@Override
		public int getCount()
		{
			// Two pages; getItem and getPageTitle treat every position except 0 as the files page.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return position == 0 ? getString(R.string.page_capture) : getString(R.string.page_files);
		}
	}
}
