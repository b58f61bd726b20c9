/*
 * Stores and sends one SMS body to each recipient in turn on its own thread. For each address it
 * inserts an outbox row in the recipient's existing thread, then hands the split parts to
 * SmsManager. The sent intents carry the row URI back to SentStatusReceiver, which moves the row
 * to sent, queued or failed. When the send call throws, the row is marked failed here instead.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

final class SmsSendThread extends Thread
{
	private final String message;
	final SmsHandler owner;
	private final String[] addresses;
	private final boolean deliveryReports;
	
	SmsSendThread(SmsHandler owner, String body, String[] toArr, boolean deliveryReports)
	{
		this.owner = owner;
		this.message = body;
		this.addresses = toArr;
		this.deliveryReports = deliveryReports;
	}
	
	@Override
	public final void run()
	{
		ArrayList<String> parts;
		
		// An empty body still sends one empty part; divideMessage is used only for non-empty text.
		if (message.length() == 0)
		{
			parts = new ArrayList<String>();
			parts.add("");
		}
		else
		{
			parts = owner.smsManager.divideMessage(message);
		}
		
		for (String to : addresses)
		{
			// The trimmed address is used both for the stored row and for sending.
			to = to.trim();
			
			// Store the message in the outbox, in the recipient's existing thread if any
			ContentValues values = new ContentValues(7);
			values.put("address", to);
			values.put("read", "1");
			values.put("subject", "");
			values.put("body", message);
			
			if (deliveryReports)
			{
				// Status 64 is the value buildThreadHtml shows as PENDING.
				values.put("status", 64);
			}
			
			// The first stored row with exactly this address supplies thread_id; with no match
			// threadId stays null.
			Cursor cursor = owner.context.getContentResolver().query(Uri.parse("content://sms/"), new String[] { "thread_id" }, "address=?", new String[] { to }, null);
			String threadId = null;
			
			if (cursor.moveToFirst())
			{
				threadId = cursor.getString(0);
			}
			
			cursor.close();
			
			values.put("thread_id", threadId);
			
			Uri uri = owner.context.getContentResolver().insert(Uri.parse("content://sms/outbox"), values);
			
			ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
	        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
	        
	        for (int i=0; i<parts.size(); i++)
	        {
	        	Intent intent = new Intent("com.BrariVia.LazyDroidServer.SMS_SENT_ACTION");
	        	intent.putExtra("SMS_PROVIDER_URI", uri.toString());
	        	intent.putExtra("SMS_USE_DELIVERY_REPORTS", deliveryReports);
	        	
	        	// The request code is the numeric last segment of the inserted row's URI, e.g. a
	        	// URI ending in /57 gives 57.
	        	PendingIntent pendingIntent = PendingIntent.getBroadcast(owner.context, Integer.parseInt(uri.getLastPathSegment()), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	            
	        	sentIntents.add(pendingIntent);
	        	
	        	Intent deliveredIntent = new Intent("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED", uri).setClassName("com.android.mms", "com.android.mms.transaction.MessageStatusReceiver");
	        	PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(owner.context, 0, deliveredIntent, 0);
	            
	        	deliveredIntents.add(deliveredPendingIntent);
	        }
	        
	        try 
            {
            	// Delivery intents are passed only when deliveryReports is set, and an immediate
            	// exception marks this recipient's row failed (5) before the loop moves on.
            	owner.smsManager.sendMultipartTextMessage(to, null, parts, sentIntents, deliveryReports ? deliveredIntents : null);
            } 
            catch (Exception e) 
            {
            	e.printStackTrace();
            	// failed
            	owner.updateSmsType(uri, 5);
            }
		}
	}
}
