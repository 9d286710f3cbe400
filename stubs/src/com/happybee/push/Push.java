// Stand-in for the happybee push SDK (com.happybee.push.Push). There is no push server: register
// gives this install a device token of its own and hands it to the app's device-token receivers.
package com.happybee.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.UUID;

public class Push {
    public static final String ACTION_DEVICE_TOKEN = "com.happybee.push.action.DEVICE_TOKEN";

    /**
     * Sends ACTION_DEVICE_TOKEN with the token as intent data. The intent is addressed to each
     * receiver of the app's own package that takes the action, by component, because an intent
     * carrying data would not match an action-only filter.
     */
    public static void register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("happybee_push", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).apply();
        }

        Intent query = new Intent(ACTION_DEVICE_TOKEN);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(query, 0);
        for (ResolveInfo info : receivers) {
            Intent intent = new Intent(ACTION_DEVICE_TOKEN, Uri.parse(token));
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            context.sendBroadcast(intent);
        }
    }
}
