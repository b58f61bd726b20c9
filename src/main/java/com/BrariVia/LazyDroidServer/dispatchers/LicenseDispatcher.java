/*
 * Serves the single /Services/License/Check endpoint, running the LicenseChecker supplied to the
 * constructor and replying with JSON success, or with the exception it throws as an error.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.JsonResponder;
import com.BrariVia.LazyDroidServer.LicenseChecker;

public final class LicenseDispatcher extends JsonResponder {		
	
	private final String licensePath =  "/Services/License/";
	private final String checkPath =    "/Services/License/Check";
	
	String dispatcherName = "SMS_DISPATCHER"; 
	LicenseChecker checker;
	
	/**
	 * Constructor:
	 * @param checker -  the license checker that this class will use
	 */
	public LicenseDispatcher(LicenseChecker checker){
		super();
		this.checker = checker;
	}
	
	@Override
	public final boolean handle(ClientSession clientSession) {
		  
		boolean okToSend = true;
			
		// handle "License" services
    	if(!((String)clientSession.request.headers.get("uri")).startsWith(licensePath))	
    	      return false;
    	
    	// Any other URI under /Services/License/ is reported as not handled.
    	if(((String)clientSession.request.headers.get("uri")).equalsIgnoreCase(checkPath)){
    		   	
    		// Success is sent only if checkLicense returns without throwing.
    		try {
    			checker.checkLicense();
    			sendSuccess(clientSession, true);
    		}catch(Exception e){
    			this.sendError(clientSession, e);
    			e.printStackTrace();
    		}
    		
    		okToSend = true;
    	}else{			    	
        	okToSend = false;
        }
		
		return okToSend;
	}
}
