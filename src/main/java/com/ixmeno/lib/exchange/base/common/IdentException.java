package com.ixmeno.lib.exchange.base.common;

/** ошибка определения приложения или пользователя */
public class IdentException extends Exception
{
	public IdentException(String sMessage)
	{
		super(sMessage);
	}
}
