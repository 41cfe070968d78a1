/*
 * Serializable product listing with pricing, shop, grading and certification fields, held in lists
 * by Supplier and SummarySupplier; all fields are public and unchecked.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class Product implements Serializable {
    private static final long serialVersionUID = -6369007671163941071L;

    public int Id;
    public int UserId;
    public int TagId;
    public int ChannelId;
    public String Title;
    public String TitlePage;
    public String TagName;
    /**
     * Prices are plain ints, and nothing here requires EndPrice to be at most OriginalPrice.
     */
    public int OriginalPrice;
    public int EndPrice;
    public String Unit;
    public int MonkeyId;
    public String ShopName;
    public String FullAddress;
    public boolean Concerned;
    public String Description;
    public int Grade;
    public int PraiseRate;
    public boolean EnterpriseCertification;
    public boolean RealNameCertification;
    public boolean AcceptGold;
    public boolean DepositPaided;
    public boolean IsEnabled;
    /**
     * Null until set.
     */
    public Date UpdateDate;
    public int ServiceApproach;
}
