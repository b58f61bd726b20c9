/*
 * Answers configuration queries from a remote client. For the Get path it gathers locale names,
 * settings flags, username, app version, device id, order id and the session's login state into a
 * map and returns it as JSON. For GetEpoch it returns the device's current time. handle claims
 * every URI under the config prefix, then withdraws the claim when the exact path is neither of
 * the two.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import android.content.Context;

import com.BrariVia.LazyDroidServer.AppSettings;
import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.Helpers.AppUtils;
import com.BrariVia.LazyDroidServer.Helpers.Session;
import com.BrariVia.LazyDroidServer.JsonResponder;
import com.BrariVia.LazyDroidServer.LicenseChecker;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 
 * Provides access to the application configuration for the remote
 * HTTP client. For example, if the remote client needs to know
 * the username, it can query this path and retrieve it.
 * 
 * Also, the configuration for the demo version, trial version,
 * order id and application version can be retrieved, as well as
 * the current time of the device.
 * 
 */
public final class ConfigHandler extends JsonResponder {
	
	private final String getPath = "/Services/Config/Get";
	private final String epochPath = "/Services/Config/GetEpoch";
	String dispatcherTag;
    
    public ConfigHandler() {
        super();
        dispatcherTag = "CONFIG_DISPATCHER";
    }

	@Override
	public final boolean handle(final ClientSession params) {
		boolean result = false;
		
		if (params.request.headers.get("uri")
                .startsWith("/Services/Config/")) {
			// Set for the whole prefix up front; the final else resets it, so an unknown sub-path
			// such as "/Services/Config/Other" is reported as not handled.
			result = true;
			
	        if (params.request.headers.get("uri")
	                .equalsIgnoreCase(getPath)) {
	        	
	        	// Expects a Session object stored under "Session" in the per-request params; its
	        	// attributes supply the login state below.
	        	Session ss = (Session)params.params.getParam("Session");
	    	    
	    	    Context ctx = store.context;
	    	    
	        	HashMap<String, Object> config = new HashMap<String, Object>();
	        	
	        	config.put("Language", Locale.getDefault().getDisplayLanguage());
	        	config.put("Country", Locale.getDefault().getDisplayCountry());
	        	config.put("AuthenticationEnabled", AppSettings.hasUsername());
	        	config.put("Username", AppSettings.username);
	            config.put("DemoVersion", AppSettings.rootDisabled);
	        	config.put("TrialVersion", AppSettings.debugLogging);
	        	config.put("UseNotificationSound",
	        			AppSettings.useNotificationSound);
	        	config.put("AppVersion", AppUtils.getAppVersion(ctx));
	        	config.put("DeviceId", LicenseChecker.getDeviceId(ctx));
	        	config.put("OrderId", AppSettings.loadTransactionState(ctx)
	        			.orderId);
	    	    
	    	    // The auth attribute is stored as a String. LoggedIn is true only when it is
	    	    // present and equals "true" in any letter case, so "TRUE" gives true and "yes"
	    	    // gives false.
	    	    if (ss.attributes.containsKey(AuthDispatcher.authKey) &&
	        			((String)ss.attributes.get(AuthDispatcher.authKey))
	        			.equalsIgnoreCase("true")) {
	        		config.put("LoggedIn", true);
	        	} else {
	        		config.put("LoggedIn", false);
	        	}
	    	    
	        	sendMap(params, config);
	        } else if (params.request.headers.get("uri")
	                .equalsIgnoreCase(epochPath)) {
	        	HashMap<String, Object> config = new HashMap<String, Object>();
	        	
	        	// Milliseconds since the Unix epoch, taken from the device clock.
	        	config.put("Epoch", (new Date()).getTime());
	            
	            sendMap(params, config);
	        } else {
	        	result = false;
	        }
	    }
	    
	    return result;
	}

}
