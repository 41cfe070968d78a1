/*
 * Serializable login state with token, credentials, auto-login flag and a nested SummaryUser that
 * is null until set.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

public class LoginUser implements Serializable {
    private static final long serialVersionUID = -1936254354172159147L;

    public String AccessToken;
    public String UserName;
    public String Password;
    public boolean IsAutoLogin;
    public SummaryUser User;
}
