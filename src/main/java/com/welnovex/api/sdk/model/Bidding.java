/*
 * Serializable record of one bid, with public mutable fields and no logic; numeric fields default
 * to 0, booleans to false, and BidDate and strings to null until set.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class Bidding implements Serializable {
    /**
     * Changing this value makes Bidding objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 4480055130477806921L;

    public int Id;
    public int BidderId;
    public int BidderUserId;
    public String Description;
    public int Amount;
    public boolean RealSettlement;
    public String City;
    public String Area;
    public String FullAddress;
    public double Latitude;
    public double Longitude;
    public int ServiceApproach;
    public String Phone;
    public String OtherContacts;
    public int Gold;
    public Date BidDate;
    public String Version;
    public String ShopName;
}
