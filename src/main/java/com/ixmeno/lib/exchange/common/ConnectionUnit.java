package com.ixmeno.lib.exchange.common;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** соединение с серверами обмена */
public class ConnectionUnit
{
	/**
	 * Setting "exchange.server" (for example http://127.0.0.1:8080): when set, it takes the place of
	 * the scheme, host and port of every server address.
	 */
	public static final String PROP_SERVER = "exchange.server";
	
	/** отправить пакет POST-ом в JSON; null, если соединиться не удалось */
	public static Responce sendPacket(SERVERS eServer, JSONObject oPacket)
	{
		Responce oRes = null;
		HttpURLConnection oConn = null;
		try
		{
			oConn = (HttpURLConnection) new URL(getUrl(eServer)).openConnection();
			oConn.setConnectTimeout(15000);
			oConn.setReadTimeout(30000);
			oConn.setDoOutput(true);
			oConn.setRequestMethod("POST");
			oConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream oOut = oConn.getOutputStream();
			oOut.write(String.valueOf(oPacket).getBytes("UTF-8"));
			oOut.close();
			int nCode = oConn.getResponseCode();
			InputStream oIn = nCode < 400 ? oConn.getInputStream() : oConn.getErrorStream();
			if (oIn != null)
			{
				byte[] aBuf = new byte[1024];
				while (oIn.read(aBuf) != -1);
				oIn.close();
			}
			oRes = new Responce(nCode);
		}
		catch (IOException e)
		{
			Log.d("No connection to " + eServer + ": " + e);
		}
		finally
		{
			if (oConn != null)
				oConn.disconnect();
		}
		return oRes;
	}
	
	/** адрес сервера с учётом настройки exchange.server */
	private static String getUrl(SERVERS eServer)
	{
		String sUrl = eServer.get();
		String sServer = System.getProperty(PROP_SERVER);
		if (!TextUtils.isEmpty(sServer))
			sUrl = sServer + sUrl.substring(sUrl.indexOf('/', sUrl.indexOf("://") + 3));
		return sUrl;
	}
}
