/*
 * Serves the device clipboard over HTTP as JSON. handle first checks that the request URI starts
 * with the clipboard prefix and obtains the system clipboard manager once, caching it. It then
 * dispatches on the exact URI to read the text, replace it from a POST parameter, or report
 * whether text is present. Each branch catches its own exceptions and answers through sendError,
 * so a failure still produces a response.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import android.content.Context;
import android.text.ClipboardManager;

import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.JsonResponder;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * Provides access to the clipboard of the device.
 * 
 * /Services/Clipboard/Get
 * /Services/Clipboard/Set
 * /Services/Clipboard/HasText
 * 
 */
@SuppressWarnings("deprecation")
public final class ClipboardHandler extends JsonResponder {
    private final String basePath = "/Services/Clipboard/";
    private final String getPath = "/Services/Clipboard/Get";
    private final String setPath = "/Services/Clipboard/Set";
    private final String hasTextPath = "/Services/Clipboard/HasText";
    String dispatcherTag;
    
    /**
     * Fetched lazily on the first request under the prefix and reused afterwards; null until then.
     */
    ClipboardManager clipboardManager = null;
    
    public ClipboardHandler() {
        super();
        dispatcherTag = "CLIPBOARD_DISPATCHER";
    }
    
    @Override
    public final boolean handle(final ClientSession params) {
        boolean result = false;
        
        // The prefix test is case-sensitive while the branches below use equalsIgnoreCase. So
        // "/Services/Clipboard/get" matches, but "/services/clipboard/Get" never reaches them. A
        // URI under the prefix that matches none of the three paths leaves result false.
        if (params.request.headers.get("uri").startsWith(basePath)) {
            if (clipboardManager == null) {
                clipboardManager = (ClipboardManager)store.context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
            }
            
            if (params.request.headers.get("uri")
                    .equalsIgnoreCase(getPath)) {
                result = true;
                try {
                    ArrayList<JSONObject> clipList =
                            new ArrayList<JSONObject>();
                    
                    JSONObject item = new JSONObject();
                    
                    item.put("label", "clipboard");
                    // getText may return null for an empty clipboard; the value then becomes an
                    // empty string, so the JSON field is always present.
                    item.put("value", clipboardManager.getText() != null ? clipboardManager.getText().toString() : "");
                    
                    clipList.add(item);
                    
                    sendList(params, clipList);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(params, e);
                }
            } else if (params.request.headers.get("uri")
                    .equalsIgnoreCase(setPath)) {
                result = true;
                try {
                    // Read from the POST body, not the query string.
                    String data = params.request.postParams.get("text");
                    
                    clipboardManager.setText(data);
                    
                    sendSuccess(params, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(params, e);
                }
            } else if (params.request.headers.get("uri")
                    .equalsIgnoreCase(hasTextPath)) {
                result = true;
                try {
                    sendSuccess(params, clipboardManager.hasText());
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(params, e);
                }
            }
        }
        return result;
    }
}
