/*
 * Serializable contract details linked to a bidding by BiddingId, with supplier, location and
 * payment fields, all public and unchecked.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class ContractInfo implements Serializable {
    private static final long serialVersionUID = 8923336677763113445L;

    public int BiddingId;
    public String BidDcrp;
    public Date ContractDate;
    public String ContractDcrp;
    public int Gold;
    public int SupplierId;
    public int SupplierUserId;
    public boolean RealSettlement;
    public int ServiceApproach;
    public String Phone;
    public String OtherContracts;
    public String ShopName;
    public String ShopAddress;
    /**
     * Coordinates are primitive doubles, so an unset location reads as 0.0, 0.0 rather than null.
     */
    public double Latitude;
    public double Longitude;
    public int ActuallyPaid;
}
