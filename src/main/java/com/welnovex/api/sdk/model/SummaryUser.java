/*
 * Serializable user profile with contact details, verification flags, ratings and a nested Address
 * that is null until set.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

public class SummaryUser implements Serializable {
    private static final long serialVersionUID = 6039306530554975637L;

    public int UserId;
    public String NickName;
    public int Grade;
    public int PraiseRate;
    public String Avatar;
    public String Avatar48;
    public String Email;
    public String Cellphone;
    public int Gender;
    public Address Address;
    public boolean EmailVerification;
    public boolean CellphoneVerification;
    /**
     * Unlike the int scores in MonkeyGrade, these are doubles and can hold fractional values.
     */
    public double PaymentTimely;
    public double CooperationHappy;
    public String QQ;
    public String WangWang;
}
