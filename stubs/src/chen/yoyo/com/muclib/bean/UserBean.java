// Stand-in for the muclib sign-in SDK's user (chen.yoyo.com.muclib.bean.UserBean).
package chen.yoyo.com.muclib.bean;

public class UserBean {
}
