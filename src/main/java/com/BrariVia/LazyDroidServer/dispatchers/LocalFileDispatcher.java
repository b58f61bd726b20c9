/*
 * Serves the app's bundled web files from AppSettings.localAddress for any URI, falling back to
 * default index files for folder-like paths. resolveLocalPath maps the URI to a file or to the
 * NOTFOUND marker. handle checks that the result stays inside the folder and streams it, returning
 * false so the request counts as not handled when no file matches.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import com.BrariVia.LazyDroidServer.AppSettings;
import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.Helpers.AppUtils;
import com.BrariVia.LazyDroidServer.ServerComponent;

import java.io.File;
import java.io.FileInputStream;

public final class LocalFileDispatcher extends ServerComponent {
	
	String dispatcherName = "LOCAL_FILE_DISPATCHER"; 
	
	/**
	 * Maps a URI to a file under localAddress. Example: "/index.html" becomes localAddress +
	 * "/index.html". A path ending in "/", or one that is not a regular file, is treated as a
	 * folder, and the first existing name from defaultIndexFiles is used. Unlike
	 * ExternalFileDispatcher there is no redirect: "/app" can serve "/app/index.html" directly. If
	 * no index file exists, the result is NOTFOUND.
	 */
	private static String resolveLocalPath(String path){
		String localPath = AppSettings.localAddress+"/"+path.substring(1);
		
        if(localPath.endsWith("/")){
	    	    //	 Can't find the file. Try the default index files
		        boolean foundFile = false;		    	   
		        for(String fileName : AppSettings.defaultIndexFiles){
		        	if(new File(localPath+fileName).exists()){
		        		foundFile = true;
		        		localPath += fileName;
		        		break;
		        	}
		        }
				if(!foundFile)localPath = "NOTFOUND";
		}else{
		         if(!new File(localPath).isFile()){
		        	 //Not a file (missing or a folder). Try the default index files
			         localPath = localPath+"/";			        
			         boolean foundFile = false;
				     for(String fileName : AppSettings.defaultIndexFiles){
				        if(new File(localPath+fileName).exists()){
				        	foundFile = true;
				        	localPath += fileName;
				        	break;
				        }
				     }				     
			         if(!foundFile)localPath = "NOTFOUND";
		         }
		}
        return localPath;
	}
	
    @Override
    public final boolean handle(ClientSession clientSession) {
  	  
    	boolean okToSend = true;
    		
    	try{
	    	   
	    	  String path = clientSession.request.headers.get("uri");
	    	  
	    	  //extra code to handle the "lazydroid.min.js" vs "lazydroid.min.js.compressed" problem
	    	  if(path.endsWith("lazydroid.min.js")){
	    		 // Requests for lazydroid.min.js are served from the ".compressed" file, with
	    		 // Content-Encoding gzip set beforehand so the browser unpacks it.
	    		 path = path +".compressed";
	    		 clientSession.response.headers.put("Content-Encoding","gzip");
	    	  }
	    	  
	     	  String localPath = resolveLocalPath(path);
	     	  
	    	  // Paths that resolve outside localAddress are treated like missing files.
	    	  if(localPath.equalsIgnoreCase("NOTFOUND") || !ExternalFileDispatcher.isInsideBase(AppSettings.localAddress, localPath)){
	    			okToSend = false;
	    			// Removes the gzip header set above, so it does not stay on the response when
	    			// this request is not handled here.
	    			clientSession.response.headers.remove("Content-Encoding");
	    	  }else{	    		    				    				    			    			    	
	                clientSession.sendStream(new FileInputStream(localPath),AppUtils.getMimeType(localPath) );	               
	    	  }    	    		
	    	
      } catch (Exception e) {
    		
		   e.printStackTrace();
    		okToSend = false;
    		
  	  }
   	
   	return okToSend;
  }
}
