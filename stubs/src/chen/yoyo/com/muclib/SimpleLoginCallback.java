// Stand-in for the muclib sign-in SDK's callback (chen.yoyo.com.muclib.SimpleLoginCallback).
package chen.yoyo.com.muclib;

import chen.yoyo.com.muclib.bean.UserBean;

public class SimpleLoginCallback {
    public void onComplete(boolean success, String message, UserBean user) {
    }
}
