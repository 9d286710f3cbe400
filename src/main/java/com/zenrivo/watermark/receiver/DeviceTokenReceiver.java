/*
 * Receives a broadcast whose intent data URI carries a device token and converts it to a string.
 * It only goes on to build a tagged log message when that text is non-empty.
 */
package com.zenrivo.watermark.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

// device token 广播接收器
public class DeviceTokenReceiver extends BroadcastReceiver
{    
    public static final String logTag = "DeviceTokenReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	String token = intent.getData().toString();
    	if(!TextUtils.isEmpty(token))
    	{
    		String msg = logTag + " => onReceive: " + token;
    	}
    }
}
