// Stand-in for the muclib one-step mobile sign-in SDK (chen.yoyo.com.muclib.MobleAuthnHelper).
// There is no sign-in service: a sign-in completes at once with success and a local user, and the
// signed-in state is kept in this app's preferences until logout().
package chen.yoyo.com.muclib;

import android.content.Context;
import android.content.SharedPreferences;

import chen.yoyo.com.muclib.bean.UserBean;

import java.util.UUID;

public class MobleAuthnHelper {
    private static final String KEY_USER_ID = "user_id";
    private static MobleAuthnHelper instance;

    private final SharedPreferences prefs;

    private MobleAuthnHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("muclib_login", Context.MODE_PRIVATE);
    }

    public static synchronized MobleAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MobleAuthnHelper(context);
        }
        return instance;
    }

    public boolean haveOneStepLogined() {
        return prefs.contains(KEY_USER_ID);
    }

    public void logout() {
        prefs.edit().remove(KEY_USER_ID).apply();
    }

    public void oneStepLoginWithType(Context context, String channel, int versionCode, int language,
                                     SimpleLoginCallback callback) {
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, userId).apply();
        }
        UserBean user = new UserBean();
        user.userId = userId;
        callback.onComplete(true, "", user);
    }
}
