// Stand-in for the muclib one-step mobile sign-in SDK (chen.yoyo.com.muclib.MobleAuthnHelper).
// There is no sign-in service: a sign-in completes at once with success, and the signed-in state
// is kept in this app's preferences until logout().
package chen.yoyo.com.muclib;

import android.content.Context;
import android.content.SharedPreferences;

import chen.yoyo.com.muclib.bean.UserBean;

public class MobleAuthnHelper {
    private static final String KEY_SIGNED_IN = "signed_in";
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
        return prefs.getBoolean(KEY_SIGNED_IN, false);
    }

    public void logout() {
        prefs.edit().remove(KEY_SIGNED_IN).apply();
    }

    public void oneStepLoginWithType(Context context, String channel, int versionCode, int language,
                                     SimpleLoginCallback callback) {
        prefs.edit().putBoolean(KEY_SIGNED_IN, true).apply();
        callback.onComplete(true, "", new UserBean());
    }
}
