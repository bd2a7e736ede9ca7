package com.ixmeno.lib.exchange.common;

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
		return nCode == 200;
	}
}
