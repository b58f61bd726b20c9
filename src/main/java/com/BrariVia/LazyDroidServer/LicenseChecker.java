/*
 * Checks the app's license against a remote service and sets AppSettings.rootDisabled and
 * AppSettings.debugLogging from the result. checkLicense first reports any pending purchase or
 * refund through registerTransaction, which fetches a public key and sends RSA-encrypted device
 * and order data. It then requests a token and checks it: the token is RSA-decrypted with the
 * server's public key and compared with computeHash over the device id and the token's time range.
 * A token that passes is saved to private preferences. Finally the stored token is reloaded and
 * checked again, so a run that cannot reach the server falls back to the last saved token. Every
 * request blocks on the shared HttpClient.
 */
package com.BrariVia.LazyDroidServer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.BrariVia.LazyDroidServer.Helpers.CrashReporter;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public final class LicenseChecker
{
    Context context;

    /**
     * The private "internalsettings" preferences hold the token fields written by saveToken and
     * read by loadToken.
     */
    SharedPreferences prefs;

    SharedPreferences.Editor editor;

    /**
     * One client is reused for every request, so all of them share the timeouts set in the
     * constructor.
     */
    HttpClient httpClient;

    public LicenseChecker(Context context)
    {
        this.context = context;

        prefs = context.getSharedPreferences("internalsettings", Context.MODE_PRIVATE);
        editor = prefs.edit();

        HttpParams httpParameters = new BasicHttpParams();

        // 10 * 1000 ms gives a 10-second limit both for connecting and for each socket read.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);

        httpClient = new DefaultHttpClient(httpParameters);
    }

    /**
     * Concatenates "LZ", the device id, the license_salt string resource and the two timestamps in
     * decimal, then hashes the result with AppUtils.hashString. For example, l=100 and l2=200
     * append "100200" after the salt. Changing any part of this input makes every stored token
     * fail verification.
     */
    private String computeHash(long l, long l2)
    {
        return com.BrariVia.LazyDroidServer.Helpers.AppUtils.hashString
                (
                        "LZ" +
                                getDeviceId(context) +
                                context.getString(R.string.license_salt) +
                                String.valueOf(l) +
                                String.valueOf(l2)
                );
    }

    /**
     * The result is used both in request parameters and inside computeHash, so it must stay stable
     * across runs for a saved token to keep verifying.
     */
    public static final String getDeviceId(Context context)
    {
        return com.BrariVia.LazyDroidServer.Helpers.AppUtils.encodeString
                (
                        com.BrariVia.LazyDroidServer.Helpers.AppUtils.getDeviceIdentifier(context) +
                                com.BrariVia.LazyDroidServer.Helpers.AppUtils.getBuildIdentifier()
                );
    }

    /**
     * A fresh editor writes all six fields in one synchronous commit, so loadToken always reads a
     * set from a single save.
     */
    private void saveToken(LicenseToken tok)
    {
        editor = prefs.edit();
        editor.putString("token", tok.token);
        editor.putString("key", tok.key);
        editor.putLong("tokenTimeStampStart", tok.tokenTimeStampStart);
        editor.putLong("tokenTimeStampEnd", tok.tokenTimeStampEnd);
        editor.putBoolean("trial", tok.trial);
        editor.putBoolean("demo", tok.demo);
        editor.commit();
    }

    /**
     * Reports an order's status to the server. The JSON body is encrypted with the key from
     * fetchKey and posted as the form field "data". The server's "Success" flag is passed to
     * AppSettings.saveTransactionComplete and returned. Any exception, including a reply without
     * "Success", gives false.
     */
    private boolean registerTransaction(String orderId, String statusString)
    {
        try
        {
            HttpClient client = httpClient;

            String key = fetchKey();

            Uri uri = new Uri.Builder()
                    .encodedPath(context.getResources().getString(R.string.license_url))
                    .appendQueryParameter("a", "RegisterTransaction")
                    .appendQueryParameter("app_id", "LZ")
                    .appendQueryParameter("app_ver", com.BrariVia.LazyDroidServer.Helpers.AppUtils.encodeString(com.BrariVia.LazyDroidServer.Helpers.AppUtils.getAppVersion(context)))
                    .build();

            String accountName = "";

            // The first account of type "com.google" supplies payer_id. If there is none, an empty
            // name is encoded.
            Account[] accounts = AccountManager.get(context).getAccounts();

            for(Account account : accounts)
            {
                if(account.type.equalsIgnoreCase("com.google"))
                {
                    accountName = account.name;

                    break;
                }
            }

            HashMap<String, String> regData = new HashMap<String, String>();

            regData.put("device_id", getDeviceId(context));
            regData.put("device_country", Locale.getDefault().getCountry());
            regData.put("device_manufacturer", Build.MANUFACTURER);
            regData.put("device_model", Build.MODEL);
            regData.put("payer_id", com.BrariVia.LazyDroidServer.Helpers.AppUtils.encodeString(accountName));
            regData.put("order_id", orderId);
            regData.put("status", statusString);

            String json = (new JSONObject(regData)).toString();

            // PKCS#1 RSA encrypts a single block, so the JSON must fit within the key's modulus
            // size minus 11 bytes; otherwise doFinal throws.
            String encData = encryptWithKey(json, key);

            HttpPost post = new HttpPost(uri.toString());

            List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
            postData.add(new BasicNameValuePair("data", encData));

            post.setEntity(new UrlEncodedFormEntity(postData));
            post.setHeader("Host", "licensing.example");
            post.setHeader("User-Agent", "LazyDroid License Checker");
            post.setHeader("Connection", "close");

            HttpResponse response = client.execute(post);

            String resposeStr = com.BrariVia.LazyDroidServer.Helpers.AppUtils.readResponse(response);

            Log.d("LC", resposeStr);

            JSONObject json2 = new JSONObject(resposeStr);

            boolean success = json2.getBoolean("Success");

            AppSettings.saveTransactionComplete(context, success);

            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CrashReporter.reportException(context, e);
        }

        return false;
    }

    /**
     * Fetches the current public key with a GET request and returns the "Key" field of the JSON
     * reply. It returns the empty string if the request or parsing fails.
     */
    private String fetchKey()
    {
        String key = "";

        try
        {

            HttpClient client = httpClient;

            Uri uri = new Uri.Builder()
                    .encodedPath(context.getResources().getString(R.string.license_url))
                    .appendQueryParameter("a", "GetKey")
                    .appendQueryParameter("app_id", "LZ")
                    .appendQueryParameter("app_ver", com.BrariVia.LazyDroidServer.Helpers.AppUtils.encodeString(com.BrariVia.LazyDroidServer.Helpers.AppUtils.getAppVersion(context)))
                    .build();

            HttpGet get = new HttpGet(uri.toString());

            get.setHeader("Host", "licensing.example");
            get.setHeader("User-Agent", "LazyDroid License Checker");
            get.setHeader("Connection", "close");

            HttpResponse response = client.execute(get);

            String resposeStr = com.BrariVia.LazyDroidServer.Helpers.AppUtils.readResponse(response);

            JSONObject json = new JSONObject(resposeStr);

            key = json.getString("Key");
        }
        catch (Exception e)
        {
            e.printStackTrace();

            CrashReporter.reportException(context, e);
        }

        return key;
    }

    /**
     * Inits the cipher in decrypt mode with an X.509-encoded public key, so only data made with
     * the matching private key decodes. The bytes are read as ASCII for comparison with
     * computeHash. Any failure returns the empty string and is reported together with the inputs.
     */
    private String decryptWithKey(String txt, String key)
    {
        String data = "";

        try
        {
            KeyFactory rsaFactory = KeyFactory.getInstance("RSA");

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            byte[] encoded = Base64.decode(txt, Base64.DEFAULT);

            byte[] publicBytes = Base64.decode(key, Base64.DEFAULT);

            rsa.init(Cipher.DECRYPT_MODE, rsaFactory.generatePublic(new X509EncodedKeySpec(publicBytes)));

            byte[] dec = rsa.doFinal(encoded);

            data = EncodingUtils.getAsciiString(dec);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            String custom = "encoded: " + txt + " | " + "key" + key;

            CrashReporter.reportException(context, e, custom);
        }

        return data;
    }

    /**
     * The defaults match the one-argument LicenseToken constructor: empty token and key, zero
     * times, trial false and demo true. Missing preferences therefore load as the demo token.
     */
    private LicenseToken loadToken()
    {
        LicenseToken tok = null;

        try
        {
            tok = new LicenseToken(
                    this,
                    prefs.getString("token", ""),
                    prefs.getString("key", ""),
                    prefs.getLong("tokenTimeStampStart", 0),
                    prefs.getLong("tokenTimeStampEnd", 0),
                    prefs.getBoolean("trial", false),
                    prefs.getBoolean("demo", true)
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            tok = new LicenseToken(this);
        }

        return tok;
    }

    /**
     * Encrypts the ASCII bytes of txt with the Base64-encoded public key and returns the
     * ciphertext as Base64 text.
     */
    private String encryptWithKey(String txt, String key)
    {
        String data = "";

        try
        {
            KeyFactory rsaFactory = KeyFactory.getInstance("RSA");

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            byte[] encoded = EncodingUtils.getAsciiBytes(txt);

            byte[] publicBytes = Base64.decode(key, Base64.DEFAULT);

            rsa.init(Cipher.ENCRYPT_MODE, rsaFactory.generatePublic(new X509EncodedKeySpec(publicBytes)));

            byte[] dec = rsa.doFinal(encoded);

            data = Base64.encodeToString(dec, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            CrashReporter.reportException(context, e);

            data = e.getMessage() + "\n\n" + txt + "\n\n" + key;
        }

        return data;
    }

    /**
     * Nothing is returned; the outcome is written only to AppSettings.rootDisabled and
     * AppSettings.debugLogging.
     */
    public final void checkLicense()
    {

        TransactionStatus tr = null;

        try
        {
            tr = AppSettings.loadTransactionState(context);

            // A transaction is reported only when it has both an order id and a purchase state and
            // is not yet marked complete.
            if
                    (
                    tr.orderId.length() > 0 &&

                            tr.purchaseState.length() > 0 &&

                            !tr.transactionComplete
                    )
            {
                // PURCHASED is sent as "Completed". REFUNDED or CANCELED is sent as "Refunded" and
                // then clears the stored transaction. Any other state is left for a later run.
                if (tr.purchaseState.equalsIgnoreCase(PurchaseState.PURCHASED.toString()))
                {
                    registerTransaction(tr.orderId, "Completed");

                    Log.d("LC", "Registering transaction complete");

                }
                else if
                        (
                        tr.purchaseState.equalsIgnoreCase(PurchaseState.REFUNDED.toString()) ||

                                tr.purchaseState.equalsIgnoreCase(PurchaseState.CANCELED.toString())
                        )
                {
                    registerTransaction(tr.orderId, "Refunded");

                    Log.d("LC", "Registering transaction refunded");

                    AppSettings.saveTransactionState(context, new TransactionStatus("", "", false));
                }
            }

            // A separate try keeps a network or parse failure from skipping the stored-token check
            // below. On failure, the saved preferences stay as they were.
            try
            {

                HttpClient client = httpClient;

                Uri uri = new Uri.Builder()
                        .encodedPath(context.getResources().getString(R.string.license_url))
                        .appendQueryParameter("a", "CheckLicense")
                        .appendQueryParameter("app_id", "LZ")
                        .appendQueryParameter("app_ver", com.BrariVia.LazyDroidServer.Helpers.AppUtils.encodeString(com.BrariVia.LazyDroidServer.Helpers.AppUtils.getAppVersion(context)))
                        .appendQueryParameter("dev_id", getDeviceId(context))
                        .appendQueryParameter("dev_cou", Locale.getDefault().getCountry())
                        .appendQueryParameter("dev_man", Build.MANUFACTURER)
                        .appendQueryParameter("dev_mdl", Build.MODEL)
                        .build();

                HttpGet get = new HttpGet(uri.toString());

                get.setHeader("Host", "licensing.example");
                get.setHeader("User-Agent", "LazyDroid License Checker");
                get.setHeader("Connection", "close");

                HttpResponse response = client.execute(get);

                String resposeStr = com.BrariVia.LazyDroidServer.Helpers.AppUtils.readResponse(response);

                JSONObject json = new JSONObject(resposeStr);

                // A missing "Licensed", "Token", "PublicKey" or timestamp field throws, and the
                // inner catch handles it.
                boolean licensed = json.getBoolean("Licensed");

                if (licensed)
                {

                    String token = json.getString("Token");

                    String key = json.getString("PublicKey");

                    long b = json.getLong("TokenTimeStampStart");

                    long e = json.getLong("TokenTimeStampEnd");

                    boolean button = json.getBoolean("Trial");

                    // The expected hash is rebuilt locally from the timestamps the server sent, so
                    // a token only passes when the server signed this device id, salt and time
                    // range.
                    String hash = computeHash(b, e);

                    String hash2 = decryptWithKey(token, key);

                    // On a match, the token is saved with demo set to !licensed, which is false
                    // inside this branch.
                    if (hash.equalsIgnoreCase(hash2))
                    {
                        // if the hash is correct we save the token
                        saveToken(new LicenseToken(this, token, key, b, e, button, !licensed));
                    }
                    else
                    {
                        // if the hash is not correct we re-save the token as demo
                        saveToken(new LicenseToken(this));
                    }
                }
                else
                {
                    // if there is no license we re-save the token as demo
                    saveToken(new LicenseToken(this));
                }
            }
            catch (Exception e)
            {
                Log.d("LC", "CANT CHECK ONLINE");
                e.printStackTrace();
            }

            // we try to load the token
            LicenseToken tok = loadToken();

            // is we do not find the token we block the application
            if (tok.token.length() == 0 || tok.key.length() == 0)
            {
                // An empty token or key, as the demo default has, always disables root and debug
                // logging.
                AppSettings.rootDisabled = true;
                AppSettings.debugLogging = false;
            }
            else
            {
                // if we find the token we try to decrypt it with our hash

                long currentTimeStamp = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()/1000;

                if (currentTimeStamp> tok.tokenTimeStampStart)
                {
                    long tokenEnd = tok.tokenTimeStampEnd;
                }

                // The stored token is verified on every run, even right after the online check
                // saved it.
                String hash = computeHash(tok.tokenTimeStampStart, tok.tokenTimeStampEnd);

                boolean ok = false;

                String theHash = decryptWithKey(tok.token, tok.key);

                if (hash.equalsIgnoreCase(theHash))
                {
                    ok = true;

                    Log.d("LC", "TOKEN DECODED");

                    // After a successful decode, rootDisabled follows demo and debugLogging
                    // follows trial. For example, demo false and trial true enables root and turns
                    // debug logging on.
                    AppSettings.rootDisabled = tok.demo;
                    AppSettings.debugLogging = tok.trial;
                }

                if (!ok)
                {
                    Log.d("LC", "CANNOT DECODE TOKEN");
                    AppSettings.rootDisabled = true;
                    AppSettings.debugLogging = false;
                }
            }
        }
        catch (Exception e)
        {
            // Any unexpected failure, such as a null transaction state, gives the same locked-down
            // settings as a failed verification.
            Log.d("LC", "ERROR DURING CHECK");
            AppSettings.rootDisabled = true;
            AppSettings.debugLogging = false;

            CrashReporter.reportException(context, e);
            e.printStackTrace();
        }
    }
}
