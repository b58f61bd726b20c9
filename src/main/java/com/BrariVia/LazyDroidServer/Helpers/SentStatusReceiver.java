/*
 * Receives the sent-status broadcast for outgoing SMS. It moves the stored message to the matching
 * type through SmsHandler.updateSmsType, then forwards the result code and a text description to
 * the owner's Handler. SmsSendThread puts the provider URI of its outbox row into the intent, and
 * SmsHandler registers this receiver for that action.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

final class SentStatusReceiver extends BroadcastReceiver
{
	final SmsHandler owner;
	
	SentStatusReceiver(SmsHandler owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// The extra holds the URI of the outbox row that SmsSendThread inserted for this
		// recipient, so the update below targets that row.
		Uri smsUri = Uri.parse(intent.getStringExtra("SMS_PROVIDER_URI"));
		int resultCode = this.getResultCode();

		String description = resultCode == android.app.Activity.RESULT_OK ? "SMS sent" :  
				resultCode == android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE ? "Generic failure" :
					resultCode == android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE ? "No service" :
						resultCode == android.telephony.SmsManager.RESULT_ERROR_NULL_PDU ? "Null PDU" : 
							resultCode == android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF ? "Radio off" :
								"Unkown";
		
		Log.d(owner.logTag, "NOT USING SYSTEM APP");
		
		if (resultCode == android.app.Activity.RESULT_OK)
		{
			// sent
			owner.updateSmsType(smsUri, 2);
		}
		else if (resultCode == android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF || resultCode == android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE)
		{
			// queued
			owner.updateSmsType(smsUri, 6);
		}
		else
		{
			// failed
			owner.updateSmsType(smsUri, 5);
		}
		
		Bundle data = new Bundle();
		data.putString("description", description);
		
		Message message = new Message();
	    // The raw result code travels in what, so the Handler can tell RESULT_OK from each error
	    // code, while the readable text sits in the bundle.
	    message.what = resultCode;
	    message.setData(data);
	    
		owner.handler.sendMessage(message);
	}
}
