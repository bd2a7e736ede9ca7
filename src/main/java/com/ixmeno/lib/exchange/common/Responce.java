package com.ixmeno.lib.exchange.common;

import java.net.HttpURLConnection;

/** ответ сервера обмена */
public class Responce
{
	private final int nCode;
	
	public Responce(int nCode)
	{
		this.nCode = nCode;
	}
	
	/** HTTP-код ответа */
	public int getResponceCode()
	{
		return nCode;
	}
	
	public boolean isResponceCodeOk()
	{
		return nCode == HttpURLConnection.HTTP_OK;
	}
}
