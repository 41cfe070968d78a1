/*
 * Plain, non-Serializable user summary with four concern counters, nickname, login cellphone,
 * verification flag and avatar.
 */
package com.welnovex.api.sdk.model;

public class UserSummary {
    public int ConcernProductCount;
    public int ConcernUserCount;
    public int ConcernTaskCount;
    public int ConcernSupplierCount;
    public String NickName;
    public String LoginCellphone;
    public boolean CellphoneVerification;
    public String Avatar96;
}
