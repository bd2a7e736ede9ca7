/*
 * Base activity that reports each start and stop to EventCollector after the platform callback
 * runs, so subclasses get activity tracking by extending it.
 */
package com.ixmeno.lib.exchange.common;

import android.support.v7.app.AppCompatActivity;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;

public class GoogleAnalyticsActivity extends AppCompatActivity
{

	@Override
	public void onStart()
	{
		super.onStart();
		EventCollector.createGAEventActivityStart(this);
	} //onStart
	
	@Override
	public void onStop()
	{
		super.onStop();
		EventCollector.createGAEventActivityStop(this);
	} //onStop

} //class GoogleAnalyticsActivity
