/*
 * Reads, formats and changes SMS messages through the platform's SMS content provider, and looks
 * up senders in the contacts provider. Both querySms and buildThreadHtml load the contact list
 * once per call. They then pass each SMS cursor row through cursorRowToMap, which adds a formatted
 * date and the matched contact's id, name and photo flag. Sending is handed to SmsSendThread,
 * whose sent-status broadcasts come back to the SentStatusReceiver registered in the constructor;
 * that receiver calls updateSmsType and posts to the Handler given here. stopSentReceiver undoes
 * the registration.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmsHandler extends Thread
{
	
	Context context;
	/**
	 * Both formats follow the device settings read from the context; cursorRowToMap joins them
	 * with a space into formattedDate.
	 */
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	/**
	 * Shared with SmsSendThread, which splits and sends messages with it.
	 */
	SmsManager smsManager;
	/**
	 * Receives one Message per sent-status broadcast from SentStatusReceiver, with the result code
	 * in what and a description in the data bundle.
	 */
	Handler handler;
	
	public final String logTag = "SMS_HANDLER"; 
	
	/**
	 * Accepts one or more comma-separated identifiers, each optionally followed by ASC or DESC in
	 * any case, e.g. "thread_id" or "date DESC, _id"; parentheses, quotes, numbers or identifiers
	 * starting with a digit fail the match.
	 */
	private static final Pattern COLUMN_LIST = Pattern.compile(
		"[A-Za-z_][A-Za-z0-9_]*(\\s+(?i:ASC|DESC))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_]*(\\s+(?i:ASC|DESC))?)*");
	
	/**
	 * Returns the trimmed value when all of it matches COLUMN_LIST, otherwise an empty string,
	 * which querySms treats as no GROUP BY or ORDER BY; a null value throws from trim.
	 */
	private static String columnListOrEmpty(String value)
	{
		String trimmed = value.trim();
		return COLUMN_LIST.matcher(trimmed).matches() ? trimmed : "";
	}
	
	public SmsHandler(Context context, Handler handler) 
	{	
		this.context = context;
		this.smsManager = SmsManager.getDefault();
		
		this.handler = handler;
		this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		// sentReceiver is a new object for each instance and has not been registered yet, so this
		// unregister has nothing to remove; its exception is ignored so registration below always
		// runs.
		try
		{
			this.context.unregisterReceiver(this.sentReceiver);
		}
		catch (Exception e)
		{
			
		}
		
		// After this, every broadcast with this action reaches SentStatusReceiver; SmsSendThread
		// builds its sent intents with the same action string.
		this.context.registerReceiver(this.sentReceiver, new IntentFilter("com.BrariVia.LazyDroidServer.SMS_SENT_ACTION"));
	}
	
	/**
	 * Copies every column of the current row as a string keyed by column name, then adds
	 * formattedDate, person_thread, name and hasPhoto. The contact is found by the address as an
	 * exact map key first, then by scanning all contacts with AppUtils.samePhoneNumber; with no
	 * match the row gets person_thread "0", name "Unkown" and hasPhoto false.
	 */
	private HashMap cursorRowToMap(Cursor cursor, HashMap<String, Contact> contacts)
	{
		HashMap<String, Object> retval = new HashMap<String, Object>();

		for (int i=0; i<cursor.getColumnCount(); i++)
		{
			retval.put(cursor.getColumnName(i), cursor.getString(i));
		}
		
		// The date column holds epoch milliseconds as text; a row without a date column, or with a
		// null date, makes parseLong throw.
		Date date = new Date(Long.parseLong((String)retval.get("date")));		
		String formattedDate = dateFormat.format(date) + " " + timeFormat.format(date);
		
		retval.put("formattedDate", formattedDate);
		
		String address = cursor.getString(cursor.getColumnIndex("address"));
		boolean found = false;
		
		if (contacts.containsKey(address))
		{
			retval.put("person_thread", contacts.get(address).contactId);
			retval.put("name", contacts.get(address).name);
			retval.put("hasPhoto", contacts.get(address).hasPhoto);
			
			found = true;
		}
		else
		{
			// This scan is linear over all contacts for every row that misses the exact key, and
			// HashMap iteration order decides which contact wins when several match.
			Iterator iterator = contacts.values().iterator();
			
			while (iterator.hasNext())
			{
				Contact contact = (Contact)iterator.next();
				
				if (AppUtils.samePhoneNumber(address, contact.address))
				{
					retval.put("person_thread", contact.contactId);
					retval.put("name", contact.name);
					retval.put("hasPhoto", contact.hasPhoto);
					
					found = true;
					
					break;
				}
			}
		}
		
		if (!found)
		{
			retval.put("person_thread", "0");
			retval.put("name", "Unkown");
			retval.put("hasPhoto", false);
		}
		
		return retval;
	}
	
	/**
	 * Reads every phone entry from the contacts provider, sorted by display name, into a map keyed
	 * by the raw number string. A contact with several numbers yields several entries. When two
	 * entries share the exact same number string, the later one in display-name order replaces the
	 * earlier one. A null cursor yields an empty map.
	 */
	private HashMap<String, Contact> loadContacts()
	{
		Uri contactData = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(
        	contactData,
        	new String[] { 
        		ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        		ContactsContract.CommonDataKinds.Phone.NUMBER,
        		ContactsContract.CommonDataKinds.Phone.PHOTO_ID
        	},
        	null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        
        HashMap<String, Contact> contacts = new HashMap<String, Contact>();
        
        if (cursor != null)
        {
        	if (cursor.moveToFirst())
        	{
		        do
		        {
		            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		            String _id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
		            
		            String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
		            // Any non-null photo id counts as a photo; buildThreadHtml then requests the
		            // image by contact id.
		            boolean hasPhoto = photoId != null;
		            
		            contacts.put(phoneNumber, new Contact(this, _id, name, phoneNumber, hasPhoto));
		        }
		        while (cursor.moveToNext());
        	}
        	
        	cursor.close();
        }
        
		return contacts;
	}
	
	/**
	 * Builds a complete XHTML page for one conversation, with messages oldest first, a hidden
	 * recipient field and a reply box. Its script posts replies to /Services/Sms/Send and closes
	 * the window after delay milliseconds unless the user clicks or types. On that first click or
	 * key it marks every listed message read through /Services/Sms/MarkReaded. Throws
	 * JSONException when a row lacks _id, type, status or read, or holds a value that cannot be
	 * read as an int.
	 */
	public final String buildThreadHtml(String threadid, String id, int delay) throws JSONException
	{
		StringBuilder stringBuilder = new StringBuilder();
        HashMap<String, Contact> contacts = loadContacts();
        
		Uri uri = Uri.parse("content://sms/" + (threadid.length() == 0 ? "" : threadid + "/") + id);
		
		// The selection drops drafts (type 3), then closes the provider's parenthesis to add ORDER
		// BY date DESC, so rows arrive newest first; the trailing -- turns the rest of the
		// provider's statement into an SQL comment.
		Cursor cursor = context.getContentResolver().query(
			uri, 
			new String[] { "*" }, 
			" type!=3 AND 1) ORDER BY date DESC ;--", 
			null, null);
		
		stringBuilder.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">");
		stringBuilder.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">");
		stringBuilder.append("<head>");
		stringBuilder.append("<meta http-equiv=\"Content-type\" content=\"text/html; charset=UTF-8\" />");
		
		stringBuilder.append("<script type=\"text/javascript\">");
		stringBuilder.append("function handle()");
		stringBuilder.append("{");
		stringBuilder.append("\tvar phoneNumber = document.getElementById('phone-number').value;");
		stringBuilder.append("\tvar message = document.getElementById('message-text').value;");
		stringBuilder.append("\t");
		stringBuilder.append("\tvar responseDiv = document.getElementById('response-div');");
		stringBuilder.append("\tresponseDiv.style.visibility = 'visible';");
		stringBuilder.append("\tresponseDiv.style.display = 'block';");
		stringBuilder.append("\tresponseDiv.innerHTML = '<center>Sending Message...</center>';");
		stringBuilder.append("\tvar postMsg = 'phone-number=' + encodeURIComponent(phoneNumber) + '&message-text=' + encodeURIComponent(message);");
		stringBuilder.append("\tvar xhr = new XMLHttpRequest();");
		stringBuilder.append("\txhr.open('POST', '/Services/Sms/Send', false);");
		stringBuilder.append("\txhr.send(postMsg);");
		stringBuilder.append("\t");
		stringBuilder.append("\tvar reason = 'Cannot find the phone.';");
		stringBuilder.append("\t");
		stringBuilder.append("\tif (xhr.responseText)");
		stringBuilder.append("\t{");
		stringBuilder.append("\t\ttry");
		stringBuilder.append("\t\t{");
		stringBuilder.append("\t\t\tvar responseJSON;");
		stringBuilder.append("\t\t\teval('responseJSON = ' + xhr.responseText);");
		stringBuilder.append("\t\t\t");
		stringBuilder.append("\t\t\treason = responseJSON.success ? 'Message correctly sent.' : responseJSON.Custom.Description;");
		stringBuilder.append("\t\t}");
		stringBuilder.append("\t\tcatch (e)");
		stringBuilder.append("\t\t{");
		stringBuilder.append("\t\t}");
		stringBuilder.append("\t}");
		stringBuilder.append("\t");
		stringBuilder.append("\tresponseDiv.innerHTML = '<center>' + reason + '</center>';");
		stringBuilder.append("\t");
		stringBuilder.append("\tsetTimeout(function()");
		stringBuilder.append("\t\t{");
		stringBuilder.append("\t\t\twindow.close();");
		stringBuilder.append("\t\t},");
		stringBuilder.append("\t\t3000");
		stringBuilder.append("\t);");
		stringBuilder.append("\treturn false;");
		stringBuilder.append("}  \r\n");
		stringBuilder.append("var closeOn = true;");
		// delay is in milliseconds for setTimeout; StopClosing clears this timer on the first
		// click or key press, so the page stays open once the user interacts.
		stringBuilder.append("var closeTimeout = setTimeout('window.close()', " + delay + "); \r\n");
		stringBuilder.append("var idsToMark; \r\n");
		stringBuilder.append("function StopClosing() \r\n");
		stringBuilder.append("{ \r\n");
		stringBuilder.append("   if (closeOn) { \r\n");
		stringBuilder.append("   \r\n");
		stringBuilder.append("   \tclearTimeout(closeTimeout); \r\n");
		stringBuilder.append("   \tcloseOn = false; \r\n");
		// idsToMark is assigned by the script at the end of the body.
		stringBuilder.append("   \tif (!idsToMark) return; \r\n");
		stringBuilder.append("   \tfor(i=0; i<idsToMark.length; i++) \r\n");
		stringBuilder.append("   \t{ \r\n");
		stringBuilder.append("\t     \tvar xhr = new XMLHttpRequest(); \r\n");
		stringBuilder.append("\t     \txhr.open('GET', '/Services/Sms/MarkReaded?id=' + idsToMark[i], false); \r\n");
		stringBuilder.append("\t     \txhr.send();");
		stringBuilder.append("   \t} \r\n");
		stringBuilder.append("   } \r\n");
		stringBuilder.append("} \r\n");
		stringBuilder.append("function Send(e) \r\n");
		stringBuilder.append("{ \r\n");
		// Plain Enter still types a newline in the textarea; only Ctrl with key code 10 or 13
		// sends.
		stringBuilder.append(" if ((e.keyCode == 10 || e.keyCode == 13) && e.ctrlKey == true) \r\n");
		stringBuilder.append("    handle(); \r\n");
		stringBuilder.append("} \r\n");
		stringBuilder.append("</script> \r\n");
		
		stringBuilder.append("</head>");
		
		stringBuilder.append("<body onclick=\"StopClosing()\" onkeydown=\"StopClosing()\" style=\"background: #FFF;\">");
		stringBuilder.append("<div id=\"response-div\" style=\"padding:35px; font: 12px tahoma,arial,helvetica,sans-serif; font-weight: bold; position: absolute; display:none; visibility: hidden; top:0; bottom:0; left:0; right:0; z-index: 9999; background-color: white;\"></div>");
		stringBuilder.append("<div style=\"font: 11px tahoma,arial,helvetica,sans-serif;\">");
		
		String from = "";
		
		ArrayList<String> ids = new ArrayList<String>();
		
		// Walk the thread from the oldest message to the newest
		if (cursor.moveToLast())
	        do
	        {
				// Wrapping the map in JSONObject lets getInt and getBoolean convert the string
				// columns to typed values.
				JSONObject row = new JSONObject(cursorRowToMap(cursor, contacts));
				
				// Every shown id is collected, read or not, and later written into idsToMark.
				ids.add(row.getString("_id"));
				
				String personThread = row.getString("person_thread");
				int type = row.getInt("type");
				boolean hasPhoto = row.getBoolean("hasPhoto");
				int status = row.getInt("status");
				int read = row.getInt("read");
				
				if (type == 1)
				{
					// Later rows overwrite this, so from ends as the address of the newest
					// incoming message and becomes the reply recipient; with no incoming message
					// it stays empty.
					from = row.getString("address");
				}
				
				// Unread messages get an extra wrapper div with the ld-sms-listview-body-item
				// class, closed after the body.
				if (read == 0)
					stringBuilder.append("<div class=\"ld-sms-listview-body-item\">");
				
				stringBuilder.append("<div class=\"thumb-wrap\"><div class=\"thumb\">");
				
				if (type == 1)
				{
					// Incoming messages show the sender's contact image when the contact has one;
					// id 0 is requested otherwise, and for every outgoing message.
					stringBuilder.append("<img style=\"float: left; padding: 5px;\" src=\"/Services/Contacts/Image?id=" + (hasPhoto ? personThread : "0") + "\" width=\"48px\" height=\"48px\" title=\"{name}\" />");
				}
				else
				{
					stringBuilder.append("<img style=\"float: right; padding: 5px;\" src=\"/Services/Contacts/Image?id=0\" width=\"48px\" height=\"48px\" title=\"{name}\" />");
				}
				
				stringBuilder.append("</div></div>");
				
				if (type == 1)
				{
					stringBuilder.append("<div style=\"text-align: left;  margin-left: 53px\">");
				}
				else
				{	
					stringBuilder.append("<div style=\"text-align: right;  margin-left: 53px\">");
				}
				
				// Delivery status is shown only for messages that are not incoming: 0 as
				// DELIVERED, 64 as PENDING, 128 as NOT DELIVERED; any other value shows nothing.
				if (type != 1 && status == 0)
				{
					stringBuilder.append("<b>DELIVERED</b> - ");
				}
				else if (type != 1 && status == 64)
				{
					stringBuilder.append("<b>PENDING</b> - ");
				}
				else if (type != 1 && status == 128)
				{
					stringBuilder.append("<b>NOT DELIVERED</b> - ");
				}
				
				stringBuilder.append(row.getString("formattedDate") + "<br><b>");
				
				// Incoming rows show the HTML-encoded contact name, types 3 to 6 a bracketed
				// label, and any other non-incoming type "Me", e.g. type 2 prints Me.
				if (type == 1)
				{
					stringBuilder.append(TextUtils.htmlEncode(row.getString("name")) + " ");
				}
				else if (type == 3)
				{
					stringBuilder.append("<b>[DRAFT]</b> ");
				}
				else if (type == 4)
				{
					stringBuilder.append("<b>[OUTBOX]</b> ");
				}
				else if (type == 5)
				{
					stringBuilder.append("<b>[FAILED]</b> ");
				}
				else if (type == 6)
				{
					stringBuilder.append("<b>[QUEUED]</b> ");
				}
				else if (type != 1)
				{
					stringBuilder.append("Me ");
				}
				
				stringBuilder.append(" :</b><br>" + AppUtils.toHtml(row.getString("body")));
				stringBuilder.append("</div><br><div style=\"clear: both;\"></div>");
				
				if (read == 0)
					stringBuilder.append("</div>");
	        }
	        while (cursor.moveToPrevious());
		
		// The address is HTML-encoded so it stays inside the value attribute; handle() reads it
		// from here as the recipient.
		stringBuilder.append("<input id=\"phone-number\" type=\"hidden\" name=\"phone-number\" value=\"" + TextUtils.htmlEncode(from) + "\" />");
		stringBuilder.append("<table style=\"width: 100%\">");
		stringBuilder.append("<tr>");
		stringBuilder.append("<td style=\"width: 82%\">");
		stringBuilder.append("<textarea onkeypress=\"Send(event)\" id=\"message-text\" name=\"message-text\" rows=\"2\" cols=\"20\" style=\"width: 100%; resize: none;\"></textarea>");
		stringBuilder.append("</td>");
		stringBuilder.append("<td style=\"width: 18%\" valign=\"top\">");
		stringBuilder.append("<input type=\"submit\" name=\"submit\" value=\"Send\" onclick=\"handle()\"/>");
		stringBuilder.append("</td>");
		stringBuilder.append("</tr>");
		stringBuilder.append("</table>");
		
		stringBuilder.append("</div>");
		
		// Joins the ids into a comma list without a trailing comma, e.g. ids 5, 7 and 9 become
		// "5,7,9"; no rows give an empty JavaScript array.
		String idin = "";
		
		for (String idto : ids)
			idin = idin + idto +",";
		
		if (idin.length() > 0)
			idin = idin.substring(0, idin.length()-1);
		
		stringBuilder.append("<script type=\"text/javascript\">");
		stringBuilder.append("   idsToMark = [" + idin + "]");
		stringBuilder.append("</script>");
	    
		stringBuilder.append("</body></html>"); 
        
		cursor.close();
        return stringBuilder.toString();
	}
	
	public final ArrayList querySms(String type, String where, boolean unreadOnly, String threadid, int offset, int limit, String group, String orderBy)
	{
		ArrayList<JSONObject> results = new ArrayList<JSONObject>();
		HashMap<String, Contact> contacts = loadContacts();
		
		Uri uri = Uri.parse("content://sms/" + type.toLowerCase() + (threadid.length() > 0 ? "/" + threadid : ""));
		
		String sWhere = "";
		String[] sProject = null;
		String[] selectionArgs = null;
		
		group = columnListOrEmpty(group);
		orderBy = columnListOrEmpty(orderBy);
		
		// Each condition ends in AND so that the fixed "1)" closes the chain; with no conditions
		// the selection starts with "1)" alone.
		if (where.length() > 0)
		{
			sWhere += "date>=? AND ";
			selectionArgs = new String[] { where };
		}
		
		if (unreadOnly)
		{
			sWhere += "read=0 AND ";
			
			sWhere += "type=1 AND ";
		}
		
		// Grouped queries leave out drafts (type 3).
		if (group.length() > 0)
			sWhere += "type!=3 AND ";
		
		// Close the provider's selection parenthesis so GROUP BY / ORDER BY / LIMIT can be appended
		sWhere += "1) ";
		
		if (group.length() > 0)
			sWhere += " GROUP BY " + group;
		
		if (orderBy.length() > 0)
		{
			sWhere += " ORDER BY " + orderBy;
		}
		
		// limit 10 with offset 20 appends LIMIT 10 OFFSET 20; limit 0 with offset 20 appends LIMIT
		// -1 OFFSET 20.
		if (limit > 0) 	
		{
			sWhere += " LIMIT " + limit;
		}
		
		if (offset > 0)
		{
			// SQLite takes OFFSET only after a LIMIT; -1 is no limit
			sWhere += (limit > 0 ? "" : " LIMIT -1") + " OFFSET " + offset;
		}
		
		// Traced example: unreadOnly with orderBy "date DESC" and limit 5 yields "read=0 AND
		// type=1 AND 1)  ORDER BY date DESC LIMIT 5;--", and the -- turns whatever the provider
		// adds after it into an SQL comment.
		sWhere += ";--";
	    
		// With grouping, each row also carries its group size in a count column; without grouping
		// sProject stays null, so the provider returns its default columns.
		if (group.length() > 0)
		{
			sProject = new String[] { "*", "COUNT(*) AS count"};
		}
	    
		// selectionArgs is non-null only when the date placeholder was added, so the argument
		// count always matches the single ?.
		Cursor cursor = context.getContentResolver().query(uri, sProject, sWhere, selectionArgs, null);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
	        {
				do
		        {
					JSONObject row = new JSONObject(cursorRowToMap(cursor, contacts));
					
					results.add(row);
		        }
		        while (cursor.moveToNext());
	        }
			
			cursor.close();
		}
		
		return results;
	}
	
	/**
	 * Created as a field initializer, so it exists before the constructor body registers it.
	 */
	BroadcastReceiver sentReceiver = new SentStatusReceiver(this);
	
	/**
	 * A second call, or one after registration failed, throws inside and is only logged.
	 */
	public final void stopSentReceiver()
	{
		try
        {
			context.unregisterReceiver(sentReceiver);	
        }
        catch (Exception e)
        {
        	Log.d(logTag, "Cannot unregister receiver for sent sms");
        }
	}
	
	/**
	 * Replaces the thread's draft: it deletes every type-3 row in threadId, then inserts the new
	 * body into the draft folder, so an empty body just clears the draft.
	 */
	public final void saveDraft(String threadId, String body)
	{
		Uri smsUri = Uri.parse("content://sms");
		
		String where = "thread_id=? AND type=?";
		String[] selectionArgs = new String[] { threadId, "3" };
		context.getContentResolver().delete(smsUri, where, selectionArgs);
		
		Log.d(logTag, "Draft Deleted");
		
		if (body.length() == 0)
			return;
		
		Log.d(logTag, "Creating draft: " + body);
		
		ContentValues cv = new ContentValues(7);
	    
		cv.put("read", "1");
		cv.put("subject", "");
	    cv.put("body", body);
	    cv.put("thread_id", threadId);
	    
	    context.getContentResolver().insert(Uri.parse("content://sms/draft"), cv);
	}
	
	/**
	 * Returns at once; SmsSendThread stores and sends in the background, and results come back
	 * through sentReceiver.
	 */
	public final void sendSms(String[] toArr, String body, boolean deliveryReports)
	{
		SmsSendThread smsSendThread = new SmsSendThread(this, body, toArr, deliveryReports);
		
		smsSendThread.start();
	}
	
	/**
	 * Sets a message's type and, for some types, its read flag, returning true only when exactly
	 * one row is updated. Types 1 and 3 leave read unchanged. Any type outside 1 to 6, or a null
	 * URI, returns false without touching the provider. Provider exceptions are swallowed and
	 * count as zero rows.
	 */
	public final boolean updateSmsType(Uri smsUri, int newType) 
    {
    	boolean retVal = false;
    	
        if (smsUri != null) 
        {
            int read;
            int unread;
            
            // Sent and outbox messages are marked read, failed and queued ones unread
            switch (newType) 
            {
                case 1:
                case 3:
                    read = 0;
                    unread = 0;
                    break;
                case 2:
                case 4:
                    read = 1;
                    unread = 0;
                    break;
                case 5:
                case 6:
                    read = 0;
                    unread = 1;
                    break;
                default:
                    return retVal;
            }
            
            ContentValues values = new ContentValues(2);
            values.put("type", newType);
            
            if (unread != 0)
            {
            	values.put("read", 0);
            } 
            else if (read != 0)
            {
            	values.put("read", 1);
            }

            int updated = 0;
            
            try
            {
            	updated = context.getContentResolver().update(smsUri, values, null, null);
            }
            catch (Exception e)
            {
            	
            }
            
            if (1 == updated) 
            {
            	retVal = true;
            }
        }
        
        return retVal;
    }

	public final boolean markRead(String type, String id)
	{
		Uri uri = Uri.parse("content://sms/" + (type.toLowerCase().length() > 0 ? type.toLowerCase() + "/" : "") + id);
		
		ContentValues values = new ContentValues();
		
		values.put("read", 1);
		
		context.getContentResolver().update(uri, values, "read=0", null);
		
		return true;
	}
	
    /**
     * True when the provider reports at least one deleted row; the folder is lower-cased into the
     * path.
     */
    public final boolean deleteMessage(String smsFolder, String id)
    {
    	Uri uri = Uri.parse("content://sms/" + smsFolder.toLowerCase() + "/" + id);
    	
    	return context.getContentResolver().delete(uri, null, null) > 0;
    }
}
