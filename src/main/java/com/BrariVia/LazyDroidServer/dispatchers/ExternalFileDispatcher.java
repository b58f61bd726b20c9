/*
 * Serves files from the folder in AppSettings.externalBasePath to URIs under /Services/Personal/,
 * mapping the rest of the URI onto that folder. handle decodes the path, rejects anything outside
 * the base folder, and then picks one of four outcomes: a default index file, a generated HTML
 * listing, a 302 redirect that adds a trailing slash, or not found. The outcome travels in the
 * single localPath string, which holds a real file path, the NOTFOUND or REDIRECT_TO_DIRECTORY
 * markers, or the listing HTML behind the "LISTING_FILES_IN_THE_FOLDER - " prefix. A second pass
 * over that string writes the reply.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import com.BrariVia.LazyDroidServer.AppSettings;
import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.Helpers.AppUtils;
import com.BrariVia.LazyDroidServer.ServerComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

public final class ExternalFileDispatcher extends ServerComponent {    
	
	/**
	 * URI prefix that both handle and buildDirectoryListing strip to get the path relative to the
	 * base folder, and that every generated link starts with again.
	 */
	private final String personalServicePrefix = "/Services/Personal/";
	String dispatcherName = "EXTERNAL_FILE_DISPATCHER"; 	
	
	// tells whether the target path resolves to the base folder or to something below it
	static boolean isInsideBase(String base, String target) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links, so the comparison is made on where
		// both paths really point.
		String canonicalBase = new File(base).getCanonicalPath();
		String canonicalTarget = new File(target).getCanonicalPath();
		// Adding the separator before the prefix test keeps sibling folders out: with base
		// /sdcard, the target /sdcard2/a does not start with "/sdcard/" and is rejected, while
		// /sdcard/a is accepted.
		String prefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
		return canonicalTarget.equals(canonicalBase) || canonicalTarget.startsWith(prefix);
	}
	
	// escapes text for safe inclusion in HTML content and attribute values
	private static String escapeHtml(String text){
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Builds the Apache-style index page for a folder URI and returns it behind the
	 * "LISTING_FILES_IN_THE_FOLDER - " prefix, so that handle can tell it apart from a file path.
	 * It is called only for URIs ending in "/", which the per-entry links rely on.
	 */
	private String buildDirectoryListing(String path, ClientSession cs){
		
		// get the path
		String dirLocalBasePath = AppSettings.externalBasePath.endsWith("/") ? AppSettings.externalBasePath : AppSettings.externalBasePath+"/";
		// Same derivation as in handle: the base folder with exactly one trailing slash, plus the
		// URL-decoded remainder of the URI after the prefix.
		String localPath = URLDecoder.decode(dirLocalBasePath + path.substring(path.indexOf (personalServicePrefix) + personalServicePrefix.length()));
		StringBuilder sb = new StringBuilder();
		
		// building the HTML for the view
		
		sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\"><html><head>");
		// Names and paths go through escapeHtml because they are placed inside element text and
		// href attributes.
		sb.append("<title>Index of "+escapeHtml(localPath)+"</title>");
		sb.append("</head><body>");
		sb.append("<h1>Index of "+escapeHtml(localPath)+"</h1>");
		sb.append("<table>");
		sb.append("<tr><th></th><th>Name</th><th>Last modified</th><th>Size</th><th>Description</th></tr>");
		sb.append("<tr><th colspan=\"5\"><hr></th></tr>");

		// link to Parent Directory 
		String parentPath = new File(localPath).getParent();
				
		// The Parent Directory row is left out for the base folder itself and when the parent is
		// the file-system root.
		if(!parentPath.equalsIgnoreCase("/") && !localPath.equals(dirLocalBasePath)){
			// Cuts the base folder off the parent path, taking one character less when the base
			// already ends in "/", so the result always begins with the separator. Example: base
			// /sdcard and URI /Services/Personal/music/rock/ give parent /sdcard/music, then
			// "/music", and the link becomes /Services/Personal/music/. One level below the base
			// the cut leaves "", so the link points to /Services/Personal/.
			String parentLink = parentPath.substring(AppSettings.externalBasePath.endsWith("/") ? AppSettings.externalBasePath.length()-1 :  AppSettings.externalBasePath.length());
			if(parentLink.length()>0){
				// Drops the leading separator and makes sure the relative link ends in "/", so it
				// resolves to a folder URI.
				parentLink = parentLink.substring(1);
				if(!parentLink.endsWith("/"))parentLink += "/";
			}
			sb.append("<tr><td valign=\"top\"></td><td><a href=\"" + personalServicePrefix + escapeHtml(parentLink) + "\">Parent Directory</a>" +
					spacerHtml + "</td><td>&nbsp;</td><td align=\"right\">-</td><td>&nbsp;</td></tr>");
		}
		
		// The order of the rows is the order that listFiles returns, with no sorting.
		for (File currentFile : new File(localPath).listFiles()){
			
			String displaySize = "-";
			String fileType = "";
			
			// for files display the size
			if(!currentFile.isDirectory()){			  			
			  // Sizes above 1024 bytes appear in whole kilobytes, rounded down: 1536 bytes show as
			  // "1K", while exactly 1024 bytes show as "1024b". Directories keep "-".
			  if(currentFile.length()>1024){
				  displaySize = (currentFile.length()/1024)+"K";
			  }else{
				  displaySize = currentFile.length()+"b";
			  }
			}
			
			fileType = currentFile.isDirectory() ? "Directory" :  AppUtils.getMimeType(currentFile.getAbsolutePath());
			
			// Each entry link is the request's relative path with the entry name appended, plus
			// "/" for folders, so a click on a folder leads back into this listing.
			int startIndex = path.indexOf(personalServicePrefix);
			sb.append("<tr><td valign=\"top\"></td><td><a href=\"" + personalServicePrefix + 
	        		  escapeHtml(path.substring(startIndex + personalServicePrefix.length())+currentFile.getName()+(currentFile.isDirectory() ? "/" : ""))+"\">"+escapeHtml(currentFile.getName())+"</a>"+
	        		  spacerHtml+"</td><td align=\"right\">"+AppUtils.formatDate(store.context,currentFile.lastModified())+spacerHtml+"</td><td align=\"right\">"+displaySize+spacerHtml+"</td><td>"+fileType+"</td></tr>");
		}
		
		// handle looks for this prefix and strips it to find the HTML body.
		String serviceResponse = "LISTING_FILES_IN_THE_FOLDER - ";
		// The footer shows the local address of the client's socket and the handler's port.
		sb.append("<tr><th colspan=\"5\"><hr></th></tr> </table><address>LazyDroid Server/1.0 (Android) Server at "+cs.socket.getLocalAddress().getHostAddress()+" Port "+cs.handler.port+"</address></body></html>");
		serviceResponse += sb.toString();
		return serviceResponse;
	}
	
	/**
	 * Padding placed between the table cells. Instance field initializers run before any method
	 * can be called, so it is already set when buildDirectoryListing uses it.
	 */
	private final String spacerHtml = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
	
	@Override
	public final boolean handle(ClientSession clientSession) {
		  
    	// Returns false, meaning not handled, for URIs outside the prefix, when the file is not
    	// found, and when any exception occurs. Otherwise it returns true once a response has been
    	// written.
    	boolean okToSend = true;
			
    	// handle "Personal" services
    	if(!clientSession.request.headers.get("uri").startsWith(personalServicePrefix))	
    	      return false;
    	
    	// handle file-system requests    	
    	try{
    	    		    		
    		// get the path
    		String path = clientSession.request.headers.get("uri");
    		String dirLocalBasePath = AppSettings.externalBasePath.endsWith("/") ? AppSettings.externalBasePath : AppSettings.externalBasePath+"/";
    		// The path is decoded after the base folder is joined on, so encoded sequences such as
    		// %2E%2E become real path segments before the containment check below.
    		String localPath = URLDecoder.decode(dirLocalBasePath + path.substring(path.indexOf (personalServicePrefix) + personalServicePrefix.length()));
    		
    		// Any path that resolves outside the base folder is reported as not handled.
    		if(!isInsideBase(dirLocalBasePath, localPath))
    			return false;
    		
    		// file resolution
    		if(localPath.endsWith("/")){
    			    			    	    			         
    	         // For a folder URI, the first name in AppSettings.defaultIndexFiles that exists
    	         // is served, in list order. If none exists, the result depends on
    	         // showFilesListInPersonalWebServer: either the generated listing or not found.
    	         boolean foundFile = false;
    	         for(String fileName : AppSettings.defaultIndexFiles){
    	        	if(new File(localPath+fileName).exists()){
    	        		foundFile = true;
    	        		localPath += fileName;
    	        		break;
    	        	}
    	         }
                 if(!foundFile){
                	 if(AppSettings.showFilesListInPersonalWebServer){
                		 localPath = buildDirectoryListing(path,clientSession); 
                	 }else{
        			     localPath = "NOTFOUND";
                	 }
                 }       		
    			
    		 }else{
    			
	             File tmpFile = new File(localPath);
	             if(!tmpFile.exists()){
	            	 localPath = "NOTFOUND";
	             }else if(tmpFile.isDirectory()){   				
					// A folder requested without a trailing slash is redirected, so relative links
					// in its listing or index file resolve against the folder.
					localPath = "REDIRECT_TO_DIRECTORY";					
	             }
    		}
    		
    		// Only the not-found case leaves okToSend false. The listing, redirect and file cases
    		// all write a response.
    		if(localPath.equalsIgnoreCase("NOTFOUND")){
    			okToSend = false;
    		}else{    			    				
    			    			
    			//check if the request is for the service "Get the list of directories in the folder"
    			if(localPath.startsWith("LISTING_FILES_IN_THE_FOLDER - ")){
    				String toSend = localPath.substring("LISTING_FILES_IN_THE_FOLDER - ".length());
    				clientSession.response.headers.put("code", "200");
    				clientSession.response.headers.put("Content-Type", "text/html" + ";");
    				clientSession.writeChunk(EncodingUtils.getBytes(toSend, "UTF-8"));					
    				
    			}else if(localPath.equalsIgnoreCase("REDIRECT_TO_DIRECTORY")){
    				// Example: /Services/Personal/music becomes Location
    				// /Services/Personal/music/.
    				String directoryPath = path+"/";
					clientSession.response.headers.put("code", "302");
					clientSession.response.headers.put("Location", directoryPath);
					try {
						// A single byte is written as the body of the 302 reply. A failure here is
						// only printed and does not change the result.
						clientSession.writeChunk(new byte[]{(byte)'0'});						
					} catch (Exception e) {
						e.printStackTrace();					
					}	
    			}else{
    			    // Anything that is not one of the markers is a real file path, which is
    			    // streamed with a MIME type derived from its name.
    			    clientSession.sendStream(new FileInputStream(localPath),AppUtils.getMimeType(localPath) );
    			}    			    			    		
    		}    	    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		okToSend = false;
  	    }
    	
    	return okToSend;
	}
}
