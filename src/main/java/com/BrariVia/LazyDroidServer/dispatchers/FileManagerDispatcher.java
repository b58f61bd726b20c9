/*
 * Answers the file-manager JSON API under /Services/FileManager/, with one endpoint each for
 * listing, directory tree, download, delete, mkdir, move, APK icon, upload, preview, save and
 * mount. handle first matches the URI exactly, ignoring case, against the always-available
 * endpoints. URIs that match none of them fall through to a second stage, which serves SaveFile
 * and Mount unless AppSettings.rootDisabled is set. When rootDisabled is set, every unmatched URI
 * under the prefix gets the demo-version error and counts as handled. Replies go through the
 * JsonResponder helpers, sendList, sendSuccess, sendError and sendString, or are written straight
 * to the ClientSession for binary content.
 */
package com.BrariVia.LazyDroidServer.dispatchers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.BrariVia.LazyDroidServer.AppSettings;
import com.BrariVia.LazyDroidServer.ClientSession;
import com.BrariVia.LazyDroidServer.Helpers.AppUtils;
import com.BrariVia.LazyDroidServer.JsonResponder;
import com.BrariVia.LazyDroidServer.R;
import com.BrariVia.LazyDroidServer.UploadedFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FileManagerDispatcher extends JsonResponder {	
	
	/**
	 * Prefix tested first in handle. The endpoint constants below are then compared whole,
	 * ignoring case.
	 */
	private final String basePath = "/Services/FileManager/";
	private final String listPath = "/Services/FileManager/List";
	private final String treePath = "/Services/FileManager/Tree";
	private final String getFilePath = "/Services/FileManager/GetFile";
	private final String saveFilePath = "/Services/FileManager/SaveFile";
	private final String uploadPath = "/Services/FileManager/Upload";
	private final String deletePath = "/Services/FileManager/Delete";
	private final String createDirectoryPath = "/Services/FileManager/CreateDirectory";
	private final String movePath = "/Services/FileManager/Move";
	private final String apkImagePath = "/Services/FileManager/GetApkImage";
	private final String previewPath =  "/Services/FileManager/GetPreview";
	private final String mountPath =   "/Services/FileManager/Mount";
	
	String dispatcherName = "FILE_MANAGER_DISPATCHER"; 	
	/**
	 * Fetched from store.context on the first request that reaches handle and reused after that.
	 * The APK icon endpoint depends on it.
	 */
	PackageManager pm = null;
	
	/**
	 * Builds the JSON entries for a path. An existing file gives one entry for itself, a directory
	 * gives one entry per child, and a missing path or an unreadable directory, where listFiles
	 * returns null, gives an empty list.
	 */
	private static ArrayList listJsonFiles( String path ){
		
		  ArrayList fileList = new ArrayList();
	      File current = (new File(path));
		  
		  if((current!=null) && (current.isFile())){	        		  
			      fileList.add(new JSONObject(describeFile(current)));		        	        	   
		  
	      }else if((current!=null) && (current.isDirectory())){
	    	      
		     File[] files = current.listFiles();	              
             if ((files!=null) && (files.length>0)){	
	              for(File file : files){
					  fileList.add(new JSONObject(describeFile(file)));
	               }
             }
		  }
		  
		  return fileList;
		  
	}
	
	boolean flagOne = false;
	boolean flagTwo = false;
	boolean flagThree = false;
	
	/**
	 * Turns a File into the map of fields that the client reads: names, paths, size, flags,
	 * modification time, a coarse Type and an id.
	 */
	private static HashMap describeFile(File f){
		  
		HashMap fileDescriptionMap = new HashMap();
		String absolutePath = f.getAbsolutePath().toLowerCase();
	    		  
		String fileType;
		// The type is chosen by checking the end of the lowercased absolute path, in this order;
		// the first test that matches wins. Example: /sdcard/A.JPG becomes "Image".
		if (f.isDirectory()){
			fileType = "Directory";
		}else if (absolutePath.endsWith("apk") && f.isFile()){
			  fileType = "Apk";
		}else if ((absolutePath.endsWith("png") || absolutePath.endsWith("jpg") || absolutePath.endsWith("jpeg")) && f.isFile()){
			  fileType = "Image";
		}else if ((absolutePath.endsWith("txt") || absolutePath.endsWith("log")) && f.isFile() ){
			  fileType = "Text";
		}else if ((absolutePath.endsWith("mp3") || absolutePath.endsWith("wav") || absolutePath.endsWith("ogg")) && f.isFile() ){
			  fileType = "Audio";
		}else if ((absolutePath.endsWith("avi") || absolutePath.endsWith("mpg") || absolutePath.endsWith("flv") || absolutePath.endsWith("mpeg")) && f.isFile() ){
			  fileType = "Video";				  
		}else{
			  // Anything that is neither a directory nor a recognised file type is "File", or
			  // "Unkown" when the path is not a regular file either, for example because it no
			  // longer exists.
			  fileType = f.isFile() ? "File" : "Unkown";
		}
		
		fileDescriptionMap.put("Name",f.getName());
		fileDescriptionMap.put("LowerName",f.getName().toLowerCase());
		fileDescriptionMap.put("Path",f.getPath());
		fileDescriptionMap.put("Length",f.length());
		fileDescriptionMap.put("IsHidden",f.isHidden());
		fileDescriptionMap.put("LastModified",f.lastModified());
		fileDescriptionMap.put("Parent",f.getParent());
		fileDescriptionMap.put("IsFile",f.isFile());
		fileDescriptionMap.put("IsDirectory",f.isDirectory());		    		  	  	  
		fileDescriptionMap.put("AbsolutePath",f.getAbsolutePath());
		fileDescriptionMap.put("Type",fileType);
		
		// The id is a hash of name, path, size, type flags and timestamp, so it changes whenever
		// the file is resized, touched or renamed.
		String idValue = f.getName()+f.getPath()+f.length()+f.isDirectory()+f.isFile()+f.isHidden()+f.lastModified();
		fileDescriptionMap.put("id",AppUtils.hashString(idValue));
		
		return fileDescriptionMap;
  }
	
  /**
   * Returns only the subdirectories of the requested node as tree nodes. Each node's id is its
   * absolute path, so the client sends that id back as the next "node" to expand it. An empty or
   * unknown node gives "[]".
   */
  private void sendDirectoryTree(ClientSession clientSession){		
	  try {  
			String targetFile = "";
			if(clientSession.request.queryParams.containsKey("node"))  
		    	  targetFile = clientSession.request.queryParams.get("node");
			
		    // A node given in the POST body overrides one given in the query string.
		    if(clientSession.request.postParams.containsKey("node"))  
		    	  targetFile = clientSession.request.postParams.get("node");		    	  
		   
			
		    ArrayList raw = listJsonFiles(targetFile);
			
		    ArrayList responseData = new ArrayList();		    
			for(JSONObject current : (ArrayList<JSONObject>)raw){				
				if(current.getBoolean("IsDirectory")){
					HashMap obj = new HashMap();
					obj.put("text", current.get("Name"));
					obj.put("id", current.get("AbsolutePath"));
					obj.put("leaf", false);
					responseData.add(new JSONObject(obj));
				}
			}
			String toSend =  new JSONArray(responseData).toString();
		    this.sendString(clientSession,toSend);
		    
		} catch (Exception e) {
			e.printStackTrace();
			sendError(clientSession,e);
		}
			        
  }	
  
  private boolean deleteRecursively(File dir){
	  boolean deletedAll = true;
	  // Works depth first. The results are ANDed so that a single failure makes the whole result
	  // false, while the deletion of the remaining entries is still attempted.
	  for(File file : dir.listFiles()){
		  if(file.isDirectory()){
			  deletedAll &= deleteRecursively(file);
		  }else if(file.isFile()) { 
			  deletedAll &= file.delete();		    		 
		  }
		  file.delete();
	  }
	  // The non-short-circuit & makes sure the directory itself is still deleted even after a
	  // child failed.
	  return deletedAll & dir.delete();
  }
  
  
  /**
   * Moves every uploaded temporary file into the folder named by the upload-path POST parameter,
   * keeping its client file name. The first rename that fails throws, and files moved before it
   * stay moved.
   */
  private void handleUpload(ClientSession clientSession){
	  try{	      
	      	      
          final String path = clientSession.request.postParams.containsKey("upload-path")  ? clientSession.request.postParams.get("upload-path") : null;
          if(path == null) throw new Exception("No path specified");
          
          // Rejects requests with no files, so a success reply always means at least one file was
          // moved.
          if(clientSession.request.uploadedFiles.values().size()==0){
        	  throw new Exception("No file posted");
          }
          
          for(UploadedFile current : clientSession.request.uploadedFiles.values()){
        	  File postedFile = new File(current.tempFilePath);      	  
        	  if(!postedFile.renameTo(new File(path,current.fileName)))
        		  throw new Exception("Cannot move "+current.fileName+" to "+path);
          }
          // Both the success reply and the error reply are sent with the content type set to
          // text/html before, and reset after.
          setContentType("text/html");
          sendSuccess(clientSession,true);
          resetContentType();
             
  	    } catch(Exception e) {		  		 
		  e.printStackTrace();			
		  setContentType("text/html");
  		  sendError(clientSession, e);
  		  resetContentType();  		
	  	}
  }
  
  @Override
  public final void init(){}
	  
  
  
  @Override
  public final boolean handle(ClientSession clientSession) {
	  
		boolean okToSend = true;
			
		// handle "File Manager" services
    	if(!clientSession.request.headers.get("uri").startsWith(basePath))	
    	      return false;
    	
    	// The package manager comes from the shared store context, which is only read here, on the
    	// first request.
    	if(pm==null){
    		pm = store.context.getPackageManager(); 
    	}
    	
    	
    	// List endpoint: the path defaults to "/", and the entries come from listJsonFiles.
    	if(clientSession.request.headers.get("uri").equalsIgnoreCase(listPath)){
  		   try {
  			   
   			    String path = clientSession.request.queryParams.containsKey("path") ? clientSession.request.queryParams.get("path") : "/";
			  	ArrayList fileList = listJsonFiles(path);
			  	
			  	//add the back image to the list
			  	HashMap backDirMap = new HashMap();	    		  
			  	File currentDir = new File(path);
			  	
		        // The ".." entry is appended at the end of the list with the fixed id BACKDIR_ID,
		        // and only when a parent exists, so listing "/" has no back entry.
		        String parentPath = currentDir.getParent();
		        if(parentPath!=null){
					  backDirMap.put("Name","..");
					  backDirMap.put("LowerName","..");
					  backDirMap.put("Path",parentPath);
					  backDirMap.put("Length",0);
					  backDirMap.put("IsHidden",false);
					  backDirMap.put("LastModified",0);
					  backDirMap.put("Parent",parentPath);
					  backDirMap.put("IsFile",false);
					  backDirMap.put("IsDirectory",true);		    		  	  	  
					  backDirMap.put("AbsolutePath",parentPath);
					  backDirMap.put("Type","Directory");					  
				      backDirMap.put("id","BACKDIR_ID");	
		        }
		        
				//add the parent directory entry
				if(parentPath!=null)	
					 fileList.add(new JSONObject(backDirMap));						

				//send the list
			    sendList(clientSession,fileList);
					
				
		    } catch (Exception e) {		  
			  e.printStackTrace();			
	  		  sendError(clientSession, e);  		
		    }
		   
		   // Each matched endpoint sets okToSend to true, including when it replied with an error,
		   // so the request counts as handled.
		   okToSend = true;
    	}
    	
    	else if(clientSession.request.headers.get("uri").equalsIgnoreCase(treePath)){
    		
    		this.sendDirectoryTree(clientSession);
    		okToSend = true;
    		
    	}else if(clientSession.request.headers.get("uri").equalsIgnoreCase(getFilePath)){
    		try {
    		
    			// With no path parameter the empty path cannot be opened, so the exception branch
    			// sends an error.
    			String path = clientSession.request.queryParams.containsKey("path")  ? clientSession.request.queryParams.get("path") : "";
    			
    			// load source
    			File source = new File(path);
    			FileInputStream sourceStream = new FileInputStream(source);
    			
    			// send with the correct Content-Disposition
    			clientSession.response.headers.put("Content-Disposition", "attachment; filename="+source.getName());
    		    clientSession.sendStream(sourceStream, AppUtils.getMimeType(source.getAbsolutePath()));
    			    			
    			// The stream is closed here only after sendStream returns. If sendStream throws,
    			// the catch handles the error.
    			sourceStream.close();
    			
    		} catch (Exception e) {		  
  			    e.printStackTrace();			
    	  		sendError(clientSession, e);  		
    		}
    		
    		okToSend = true;    		

    	}else if(clientSession.request.headers.get("uri").equalsIgnoreCase(deletePath)){
    		try {

    			// A missing path gives null, and new File(null) throws NullPointerException, which
    			// the catch turns into an error reply.
    			String path = clientSession.request.queryParams.containsKey("path")  ? clientSession.request.queryParams.get("path") : null;
    			
    			File toDelete = new File(path);   			    			    		
    			if(toDelete.isDirectory()){
	    			   //delete directory and all files and directories under it
	    			   boolean ok = deleteRecursively(toDelete);
	                   sendSuccess(clientSession,ok);
    			}else{
    				   //we are dealing with a file
    				   boolean ok = toDelete.delete();
    				   sendSuccess(clientSession,ok);
    			}    		             
    			
    		} catch (Exception e) {		  
  			    e.printStackTrace();			
    	  		sendError(clientSession, e);  		
    		}
    		
    		okToSend = true;
    		
    	}else if(clientSession.request.headers.get("uri").equalsIgnoreCase(createDirectoryPath)){
    		try {
    			
    			// mkdirs also creates any missing parent folders. It returns false when the folder
    			// already exists, which is reported as success false.
    			String path = clientSession.request.queryParams.containsKey("path")  ? clientSession.request.queryParams.get("path") : null;
    			if(path == null) 
    				    sendSuccess(clientSession,false);
    			else 
    				   sendSuccess(clientSession,(new File(path)).mkdirs());
    			
    		} catch (Exception e) {		  
  			    e.printStackTrace();			
    	  		sendError(clientSession, e);  		
    		}
    		
    		okToSend = true;
    		
    	}else if(clientSession.request.headers.get("uri").equalsIgnoreCase(movePath)){
    		try {
    			
    			String path1 = clientSession.request.queryParams.containsKey("path1")  ? clientSession.request.queryParams.get("path1") : null;
    			String path2 = clientSession.request.queryParams.containsKey("path2")  ? clientSession.request.queryParams.get("path2") : null;
    			
    			if((path1 == null) || (path2 == null)){
    			     sendSuccess(clientSession,false);
    			}else{
    				 File source = new File(path1);
    				 File target = new File(path2);
    				 // The move is attempted only when the source exists and the target does not,
    				 // so existing files are never overwritten. Every other combination replies
    				 // success false.
    				 if((source.exists() != target.exists()) && source.exists()){
    					 sendSuccess(clientSession,source.renameTo(target));
    				 }else{
    					 sendSuccess(clientSession,false);
    				 }
    			}
    			
    		} catch (Exception e) {		  
  			    e.printStackTrace();			
    	  		sendError(clientSession, e);  		
    		}
    		
    		okToSend = true;
    	
    	}else if(clientSession.request.headers.get("uri").equalsIgnoreCase(apkImagePath)){
    		try {
    			
    		   String path = clientSession.request.queryParams.containsKey("path") ? clientSession.request.queryParams.get("path") : null;
		       // Defaults to 70. A non-numeric value throws, and the catch sends an error.
		       int quality = clientSession.request.queryParams.containsKey("quality") ? Integer.parseInt(clientSession.request.queryParams.get("quality")) : 70;
		       
			   File f = new File(path);
			   
			   if(!f.isFile() || !path.endsWith(".apk")){
				   sendSuccess(clientSession,false);
			   }else{		    		   
				     String absolutePath = f.getAbsolutePath();		    	  		    	  								    	  	    	  
				     // For an archive file, the icon can only be loaded once sourceDir and
				     // publicSourceDir point at the APK, so the resources are read from that file.
				     PackageInfo info = pm.getPackageArchiveInfo(absolutePath,0);				        				        			
					 info.applicationInfo.sourceDir = absolutePath;
					 info.applicationInfo.publicSourceDir = absolutePath;					
					 
					 BitmapDrawable bd = (BitmapDrawable)info.applicationInfo.loadIcon(pm);
					 Bitmap image = bd.getBitmap();
								    	 
			    	 // PNG is lossless, so Bitmap.compress ignores the quality value for this
			    	 // format.
			    	 Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;			    	 			    	
			    	 ByteArrayOutputStream os = new ByteArrayOutputStream();
			    	 image.compress(outputFormat,quality,os);	
			    	 			    	 			    	
			    	 clientSession.response.headers.put("code", "200");
			    	 clientSession.response.headers.put("Content-Type", "image/png");		
			    	 // The PNG bytes are sent as one chunk with their exact length, under a 200
			    	 // code and image/png.
			    	 clientSession.writeChunk(os.toByteArray(), os.size());
			   }
    			
    		} catch (Exception e) {		  
  			    e.printStackTrace();			
    	  		sendError(clientSession, e);  		
    		}
    		
    		okToSend = true;
    		
    	} else if(clientSession.request.headers.get("uri").equalsIgnoreCase(uploadPath)){
    		
    		   //handle upload
	           this.handleUpload(clientSession);	           	         
	           okToSend = true;
	           
	    }else if(clientSession.request.headers.get("uri").equalsIgnoreCase(previewPath)){
    		
	          try {
    			
	        	String path = clientSession.request.queryParams.containsKey("path")  ? clientSession.request.queryParams.get("path") : null;
	        	String mimeType = AppUtils.getMimeType(path);
	        	
	        	// The mimeType query parameter, when present, replaces the type guessed from the
	        	// file name.
	        	if(clientSession.request.queryParams.containsKey("mimeType")){
	        		mimeType = clientSession.request.queryParams.get("mimeType");
	        	}
	        	
	        	clientSession.response.headers.put("Content-Disposition", "inline; filename="+(new File(path)).getName());
	        	
	        	// If the file cannot be opened or streamed, a plain-text notice is written instead
	        	// of the JSON error sent by the outer catch.
	        	try{
	        		 File targetFile = new File(path);
	        		 FileInputStream fis = new FileInputStream(targetFile);
	        		 clientSession.writeRangedStream(fis, mimeType);
	        		 
	        	}catch(Exception e){
	        		 e.printStackTrace();
	        		 clientSession.writeChunk(EncodingUtils.getBytes("The selected file cannot be opened.", "UTF-8"));
	        	}
    			
    		} catch (Exception e) {		  
  			    e.printStackTrace();			
    	  		sendError(clientSession, e);  		
    		}
    		
    		okToSend = true;
    		
	    }else{			    	
        	    // Unmatched URIs are passed on to the second stage below.
        	    okToSend = false;
        }

	    if(!okToSend){
		    
		    // With rootDisabled set, every remaining URI under the prefix, including SaveFile and
		    // Mount, gets the localized demo-version error and counts as handled.
		    if(AppSettings.rootDisabled){
						        
		        sendError(clientSession,new Exception(store.context.getString(R.string.demo_version_message)));
		        okToSend = true;
			    
		    }else if(clientSession.request.headers.get("uri").equalsIgnoreCase(saveFilePath)){
	    		
			   try {
			    	// SaveFile reads all its parameters from the POST body. A missing path becomes
			    	// "", and opening the stream then throws, which sends an error.
			    	String path = clientSession.request.postParams.containsKey("path") ? clientSession.request.postParams.get("path") : "";
			    	String text = clientSession.request.postParams.containsKey("file") ? clientSession.request.postParams.get("file") : "";
			    	// Only the presence of the parameter is checked, so any value, even an empty
			    	// one, allows overwriting.
			    	boolean overwrite = clientSession.request.postParams.containsKey("overwrite");
			    	
			    	File targetFile = new File(path);
					if((targetFile.exists()) && (!overwrite)){
						sendError(clientSession,new Exception("The file already exist."));
					}else{
			    	     // The text is written as UTF-8 and replaces any earlier content, because
			    	     // the stream opens with append false. The finally block closes the stream
			    	     // even when the write fails.
			    	     FileOutputStream ofstream = new FileOutputStream(path, false);
			    	     try {
			    	    	 ofstream.write(EncodingUtils.getBytes(text, "utf8"));
			    	     } finally {
			    	    	 ofstream.close();
			    	     }
			    	     sendSuccess(clientSession,true);		    	     
					}
			    	
				}catch(Exception e){
					e.printStackTrace();
					sendError(clientSession,e);
				}
			    
			    okToSend = true;
			    
		    }else if(clientSession.request.headers.get("uri").equalsIgnoreCase(mountPath)){
	    		
	    		try {
	 			   
	    			String path = clientSession.request.queryParams.containsKey("path")  ? clientSession.request.queryParams.get("path") : null;
	    			String mode = clientSession.request.queryParams.containsKey("mode")  ? clientSession.request.queryParams.get("mode") : null;
	    			
	    			// Mount replies with an error when useRootForFileManager is off, and with
	    			// success false otherwise.
	    			if(!AppSettings.useRootForFileManager){
	    				sendError(clientSession,new Exception("User has no root permissions."));
	    			}else{
	    				sendSuccess(clientSession,false);
	    			}
	    			
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    			sendError(clientSession,e);
	    		}

	    		okToSend = true;
	    		
		    }else{
		    	// URIs under the prefix that match no endpoint are reported as not handled.
		    	okToSend = false;
		    }
	    }		
		
		return okToSend;
	}
}
