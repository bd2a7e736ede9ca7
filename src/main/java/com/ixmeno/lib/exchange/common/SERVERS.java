/*
 * Fixed table of backend endpoints: each constant builds its base URL once from scheme, host, port
 * and path. Callers read it with get, optionally adding a query, and can ask whether it uses HTTPS
 * and whether its flag is set.
 */
package com.ixmeno.lib.exchange.common;

import android.text.TextUtils;

/** Класс для хранения констант адресов серверов
 *
 */
public enum SERVERS
{
	SRV_COMMON("https", "common.backend.example", 443, "api"),
	SRV_AD ("https", "ads.backend.example", 443, "api"),
	SRV_WIFI("https", "wireless.backend.example", 443, "api"),
	SRV_WIFI_PIC("http", "wireless.backend.example", 8080, "images"),
	SRV_WIFI_CITY_DB("http", "citydata.backend.example", 80, "city"),
	SRV_WADA_MARKET_VI("https", "store.example", 443, "api"),
	SRV_WADA_MARKET_ID("http", "store-two.example", 80, "api"),
	SRV_WADA_MARKET_TST("https", "test.store.example", 443, "api", true),
	SRV_WADA_MARKET_PIC_VI("http", "store.example", 80, ""),
	SRV_WADA_MARKET_PIC_ID("http", "store-two.example", 80, ""),
	SRV_WADA_MARKET_AD ("https", "ads.store.example", 443, "mobile-sdk-api.php"),
	SRV_WADA_MARKET_PARTNER_TST("http", "partners.store.example", 80, "api/partners/"),
	SRV_WADA_MARKET_PARTNER("https", "partners.store.example", 443, "api/partners/"),
	SRV_WADA_MARKET_PARTNER_PIC("http", "partners.store.example", 80, "/"),
	SRV_CONTACTS("https", "addressbook.backend.example", 443, "api"),
	SRV_CONTACTS_PIC("https", "addressbook.backend.example", 443, "images"),
	SRV_APPS("https", "catalog.backend.example", 443, "api"),
	SRV_APPS_PIC("https", "catalog.backend.example", 443, "images");
	
	private final String url;
	/**
	 * True for every constant except SRV_WADA_MARKET_TST, the only one built with the
	 * five-argument constructor, which passes false.
	 */
	private boolean bTrusted = true;
	
	SERVERS(String sScheme, String sAddr, int nPort, String sPath)
	{
		this.url = String.format("%s://%s:%d/%s", sScheme, sAddr, nPort, sPath);
	} //SERVERS

	SERVERS(String sScheme, String sAddr, int nPort, String sPath, boolean trustedSert)
	{
		this(sScheme, sAddr, nPort, sPath);
		bTrusted = trustedSert;
	}
	
	public boolean isHTTPS()
	{
		// Decided from the built URL's scheme prefix, so only entries declared with "https" answer
		// true.
		return !TextUtils.isEmpty(url) && url.startsWith("https:");
	} //isHTTPS

	public boolean isHTTPS_Trusted()
	{
		return bTrusted;
	} //isHTTPS_Trusted
	
	public String get()
	{
		return url;
	} //get
	
	public String get(String sQuery)
	{
		// Appends the query after a literal question mark with no encoding, e.g. get("a=1&b=2")
		// returns the base URL followed by ?a=1&b=2.
		return url + "?" + sQuery;
	} //get
	
	
	
}
