/*
 * Receives pass-through message broadcasts that carry a string extra named "received_message".
 * When that string is non-empty, onReceive tries to parse it as a JSONObject, ignores the parsed
 * object and swallows any parse exception. bringAppToFront relies on isAppVisible to decide
 * whether to start the package's launch intent.
 */
package com.zenrivo.watermark.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.List;

/*
 * 接收透传消息广播
 */
public class PushMessageReceiver extends BroadcastReceiver
{
    public static final String logTag = "PushMessageReceiver";
    
    /**
     * Starts this package's launch activity only when isAppVisible finds no foreground or visible
     * process with the package's name. The new-task flag is added because the context need not be
     * an activity.
     */
    private void bringAppToFront(Context context)
    {
        if( !isAppVisible(context, context.getPackageName()) )
        {
            PackageManager packageManager = context.getPackageManager();  
            Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());  
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent); 
        }
    }
    
    /**
     * Scans the running processes for one whose name exactly equals appName, and returns true at
     * the first match with foreground or visible importance. A match with lower importance, or no
     * match at all, gives false.
     */
    public static boolean isAppVisible(Context context, String appName)
    { 
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> rappsList = am.getRunningAppProcesses();
        for (RunningAppProcessInfo rapp: rappsList)
        {
            if(rapp.processName.equals(appName))
            { 
                if(rapp.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || rapp.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                {
                    return true;
                }
            }
        }
        return false; 
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String receivedMessage = intent.getStringExtra("received_message");
        if(!TextUtils.isEmpty(receivedMessage))
        {
        	try
            {
        		new JSONObject(receivedMessage);
            }
            catch (Exception e)
            {
            }
        }
    }
}
