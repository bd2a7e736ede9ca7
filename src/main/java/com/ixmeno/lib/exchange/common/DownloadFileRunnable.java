package com.ixmeno.lib.exchange.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/** класс для запуска в экзекьюторе для загрузки файла из потока приложения
 */
public class DownloadFileRunnable implements Runnable
{
	/**
	 * Set only by the server constructor; when null, the download goes by oUri.
	 */
	private SERVERS eServer;		//с какого сервера скачивается
	private String sFileName;		//как назвать файл
	private String sPathToStore;	//куда его сложить
	private URI oUri;
	
	/** создать загрузчик файла с серера
	 * @param eServer	- с какого сервера скачать
	 * @param sPathToStore - куда сложить
	 * @param sFileName	- как назвать файл
	 */
	public DownloadFileRunnable(SERVERS eServer, String sPathToStore, String sFileName)
	{
		this.eServer = eServer;
		this.sPathToStore = sPathToStore;
		this.sFileName = sFileName;
	}  //DownloadFileRunnable
	
	
	/** создать загрузчик файла по адресу
	 * @param sUrl	- с какого url скачать
	 * @param sPathToStore - куда сложить
	 * @param sFileName	- как назвать файл
	 */
	public DownloadFileRunnable(String sUrl, String sPathToStore, String sFileName)
	{
		// A malformed URL is only logged and leaves oUri null.
		try
		{
			this.oUri = new URI(sUrl);
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		this.sPathToStore = sPathToStore;
		this.sFileName = sFileName;
	}  //DownloadFileRunnable
	
	
	/**
	 * eServer takes precedence. If the URL failed to parse, both sources are null and run returns
	 * without downloading.
	 */
	@Override
	public void run()
	{
		if (eServer != null)
		{
			ConnectionUnit.getFileGet(eServer, new HashMap<String, String>(), sPathToStore, sFileName);
		}
		else if (oUri != null)
		{
			ConnectionUnit.getFileGet(oUri, sPathToStore, sFileName);
		}
	} //run
	


}			//class DownloadFileRunnable
