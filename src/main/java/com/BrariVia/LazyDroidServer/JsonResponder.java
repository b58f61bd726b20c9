/*
 * Sends JSON replies over a ClientSession. Each public send method wraps its payload in an
 * envelope with "Type" and "success" keys and serializes it. It then hands the text to sendString,
 * which sets the status and Content-Type and writes the UTF-8 bytes as one chunk. contentType is
 * per-instance state: setContentType changes the header for every later send until
 * resetContentType restores JSON.
 */
package com.BrariVia.LazyDroidServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResponder extends ServerComponent
{
    protected String contentType = "application/json";
    
    /**
     * The stack trace becomes a JSON array with one toString() line per frame, listed in the order
     * the exception recorded them.
     */
    private static JSONObject buildErrorJson(Exception e)
    {
        HashMap hm  = new HashMap();
        
        ArrayList<String> stackTrace = new ArrayList<String>();
        
        for (int i = 0; i < e.getStackTrace().length; i++)
        {
            stackTrace.add(e.getStackTrace()[i].toString());
        }
        
        hm.put("Message", e.getLocalizedMessage());
        hm.put("StackTrace", new JSONArray(stackTrace));
        
        return new JSONObject(hm);
    }

    /**
     * Errors still go out with status 200; the failure shows only in the body, through "success"
     * false and Type "Error".
     */
    public final void sendError(ClientSession session, Exception e)
    {
        HashMap<String, Object> resp = new HashMap<String, Object>();

        resp.put("Type", "Error");
        resp.put("Error", buildErrorJson(e));
        resp.put("success", false);

        sendString(session, new JSONObject(resp).toString());
    }

    public final void sendString(ClientSession session, String responseString)
    {
        try
        {
            // The status is always "200", whatever the payload reports. The charset suffix is
            // added to any content type, including one set through setContentType.
            session.response.headers.put("code", "200");
            session.response.headers.put("Content-Type", contentType + "; charset=UTF-8");

            byte[] b = EncodingUtils.getBytes(responseString, "UTF-8");
            // The body is written as one chunk of exactly the encoded byte length.
            session.writeChunk(b, b.length);
        }
        catch (Exception e)
        {
            // Failures are printed and swallowed, so callers get no signal that the write did not
            // happen.
            e.printStackTrace();
        }
    }

    public final void sendList(ClientSession session, Collection list)
    {
        HashMap hm  = new HashMap();

        hm.put("Type", "Custom");
        hm.put("Custom", new JSONArray(list));

        hm.put("success", true);

        sendString(session, new JSONObject(hm).toString());
    }

    public final void sendMap(ClientSession session, Map map)
    {
        HashMap hm  = new HashMap();

        hm.put("Type", "Custom");
        hm.put("Custom", new JSONObject(map));

        hm.put("success", true);

        sendString(session, new JSONObject(hm).toString());
    }

    /**
     * For example, sendSuccess(session, true) sends an object with Type "success" and success
     * true, with no payload key.
     */
    public final void sendSuccess(ClientSession session, boolean success)
    {
        HashMap hm  = new HashMap();

        hm.put("Type", "success");
        hm.put("success", success);

        sendString(session, new JSONObject(hm).toString());
    }

    public final void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public final void resetContentType()
    {
        this.contentType = "application/json";
    }
}
