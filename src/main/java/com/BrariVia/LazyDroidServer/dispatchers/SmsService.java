/*
 * Routes the SMS endpoints to one shared SmsHandler and writes results through JsonResponder's
 * send methods, with HTML for the thread view. handle ignores any uri outside /Services/Sms/ and
 * creates the SmsHandler on first use, with a main-looper handler that logs the send status. It
 * then matches the path ignoring case. init stops and discards that handler so the next request
 * builds a new one. Parameters come from the query string first, then the posted form, with
 * per-parameter defaults, and any exception becomes an error response.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.Helpers.SmsHandler;
import com.BrariVia.LazyDroidServer.JsonResponder;

/**
 * 
 * Provides access to the SMS of the device.
 * 
 * /Services/Sms/QuerySms?type={folder}&where={date}&unread={true}&threadid={id}&offset={n}&limit={n}&group={columns}&order={columns}
 * /Services/Sms/BuildThreadHtml?threadid=conversations&id={thread}&delay={ms}
 * /Services/Sms/Send (POST phone-number={numbers, comma separated}&message-text={text})
 * /Services/Sms/MarkReaded?id={id}&type={folder}
 * /Services/Sms/SaveDraft?threadid={thread}&body={text}
 * /Services/Sms/DeleteMessage?folder={folder}&id={id}
 * 
 */
public final class SmsService extends JsonResponder {
    private final String basePath = "/Services/Sms/";
    private final String queryPath = "/Services/Sms/QuerySms";
    private final String threadPath = "/Services/Sms/BuildThreadHtml";
    private final String sendPath = "/Services/Sms/Send";
    private final String markReadPath = "/Services/Sms/MarkReaded";
    private final String draftPath = "/Services/Sms/SaveDraft";
    private final String deletePath = "/Services/Sms/DeleteMessage";
    /**
     * Log tag used by the send-status handler.
     */
    String dispatcherTag;

    SmsHandler smsHandler;

    public SmsService() {
        super();
        dispatcherTag = "SMS_DISPATCHER";
    }

    @Override
    public final void init() {
        if (smsHandler != null) {
            // Stops the handler's sent-status receiver before dropping it, so a re-init does not
            // leave it registered.
            smsHandler.stopSentReceiver();
            smsHandler = null;
        }
    }

    // a request parameter from the query, else from the posted form
    private static String param(final ClientSession params, final String name, final String fallback) {
        // A query value wins even when the form has the same name; for example, ?type=inbox with a
        // posted type=sent yields inbox.
        if (params.request.queryParams.containsKey(name)) {
            return params.request.queryParams.get(name);
        }
        if (params.request.postParams.containsKey(name)) {
            return params.request.postParams.get(name);
        }
        return fallback;
    }

    @Override
    public final boolean handle(final ClientSession params) {
        final String uri = params.request.headers.get("uri");
        if (!uri.startsWith(basePath)) {
            return false;
        }

        if (smsHandler == null) {
            // Built on the main looper, so send-status messages are handled on the UI thread
            // whichever thread serves the request.
            smsHandler = new SmsHandler(store.context, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    Log.d(dispatcherTag, "Sent status: " + msg.getData().getString("description"));
                }
            });
        }

        try {
            if (uri.equalsIgnoreCase(queryPath)) {
                // unread is true only for the text true in any case. offset and limit default to
                // 0, and a non-number there throws NumberFormatException, which is answered by
                // sendError.
                sendList(params, smsHandler.querySms(param(params, "type", ""), param(params, "where", ""),
                        param(params, "unread", "false").equalsIgnoreCase("true"), param(params, "threadid", ""),
                        Integer.parseInt(param(params, "offset", "0")), Integer.parseInt(param(params, "limit", "0")),
                        param(params, "group", ""), param(params, "order", "")));
            } else if (uri.equalsIgnoreCase(threadPath)) {
                // The HTML content type is set just for this response and reset afterwards, and
                // again in the catch, so later responses go back to the default type.
                setContentType("text/html");
                sendString(params, smsHandler.buildThreadHtml(param(params, "threadid", ""), param(params, "id", ""),
                        Integer.parseInt(param(params, "delay", "60000"))));
                resetContentType();
            } else if (uri.equalsIgnoreCase(sendPath)) {
                // Numbers may be separated by commas or semicolons; for example, 555,556;557 gives
                // three recipients. Success is reported without waiting for delivery, whose status
                // only reaches the log.
                smsHandler.sendSms(param(params, "phone-number", "").split("[,;]"), param(params, "message-text", ""), false);
                sendSuccess(params, true);
            } else if (uri.equalsIgnoreCase(markReadPath)) {
                sendSuccess(params, smsHandler.markRead(param(params, "type", ""), param(params, "id", "")));
            } else if (uri.equalsIgnoreCase(draftPath)) {
                smsHandler.saveDraft(param(params, "threadid", ""), param(params, "body", ""));
                sendSuccess(params, true);
            } else if (uri.equalsIgnoreCase(deletePath)) {
                sendSuccess(params, smsHandler.deleteMessage(param(params, "folder", ""), param(params, "id", "")));
            } else {
                // An unknown path under the prefix is left for other handlers.
                return false;
            }
        } catch (final Exception e) {
            resetContentType();
            e.printStackTrace();
            sendError(params, e);
        }
        // Any matched route, even one that failed, ends handling here.
        return true;
    }
}
