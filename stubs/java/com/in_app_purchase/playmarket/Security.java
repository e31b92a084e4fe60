/*
 * Stand-in for the Play Billing sample ("TrivialDrive") class Security, repackaged by the app: only the member the app
 * calls. Checks a purchase's signed data against its signature with the app's Base64 X.509 RSA public key.
 */
package com.in_app_purchase.playmarket;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security
{
	private static final String LOG_TAG = "IABUtil/Security";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private Security()
	{
	}

	/** Returns true when signature is a valid signature of signedData made with the key; false on any failure. */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
		{
			Log.e(LOG_TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try
		{
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				Log.e(LOG_TAG, "Signature verification failed.");
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Purchase verification failed", e);
			return false;
		}
	}
}
