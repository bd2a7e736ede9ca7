package com.ixmeno.lib.exchange.common.cache;

import android.content.Context;

import java.io.File;

/** кэш, хранимый в файлах в каталоге кэша приложения */
public class Cache
{
	private final File oDir;
	
	private Cache(File oDir)
	{
		this.oDir = oDir;
		oDir.mkdirs();
	}
	
	/** создать кэш в файлах */
	public static Cache createCacheFiles(Context oContext)
	{
		return new Cache(new File(oContext.getCacheDir(), "images"));
	}
}
