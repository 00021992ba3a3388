// Stand-in for Tencent YSDK (sign-in and pay), which cannot run here; see README.
package com.tencent.ysdk.module.user;

import java.util.ArrayList;
import java.util.List;

/** A sign-in result: flag 0 is a signed-in account, any other flag says why there is none. */
public class UserLoginRet {
    public int flag;
    public String msg = "";
    public int platform;
    public String open_id = "";
    public List<UserToken> token = new ArrayList<UserToken>();

    /** The token of that type, or an empty one. */
    public UserToken getTokenByType(int type) {
        for (UserToken t : token) {
            if (t.type == type)
                return t;
        }
        UserToken none = new UserToken();
        none.type = type;
        return none;
    }
}
