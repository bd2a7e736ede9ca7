/*
 * Relays each broadcast it receives, unchanged, to in-process receivers through
 * LocalBroadcastManager, and logs an error when none is registered for the intent's action.
 */
package com.ixmeno.lib.exchange.updating.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.Logger;

public class UpdateActionReceiver extends BroadcastReceiver
{
    /**
     * sendBroadcast returns false only when no registered local filter matches, so only that case
     * logs.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Forward the intent to the local receivers; warn if none handles it
        if (!LocalBroadcastManager.getInstance(context).sendBroadcast(intent))
            Logger.error("ATTENTION!!! Updater module can't work without \"" + intent.getAction() + "\" action LocalBroadcastManager.Receiver ");
    }
}
