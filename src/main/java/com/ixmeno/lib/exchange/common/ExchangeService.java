/*
 * Declares an Android service whose onBind always throws UnsupportedOperationException, so binding
 * yields no binder.
 */
package com.ixmeno.lib.exchange.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ExchangeService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
