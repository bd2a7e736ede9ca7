/*
 * Stand-in for Firebase's FirebaseInstanceId: getInstance().getToken() gives this install's push
 * token, made once when first asked for and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId oInstance = new FirebaseInstanceId();
	private String sToken;

	public static FirebaseInstanceId getInstance()
	{
		return oInstance;
	}

	public synchronized String getToken()
	{
		// always a value at once, unlike Firebase, which may return null before a token is fetched
		if (sToken == null)
			sToken = UUID.randomUUID().toString().replace("-", "");
		return sToken;
	}
}
