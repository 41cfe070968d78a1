/*
 * Supplier profile with products, certification flags, rating and BigDecimal coordinates; unlike
 * SummarySupplier it is not Serializable, and Products is null until assigned.
 */
package com.welnovex.api.sdk.model;

import java.math.BigDecimal;
import java.util.List;

public class Supplier {
    public int UserId;
    public int MonkeyId;
    public String ShopName;
    public boolean EnterpriseCertification;
    public boolean RealNameCertification;
    public boolean DepositPaided;
    public boolean AcceptGold;
    public int Grade;
    // 好评度
    public int PraiseRate;
    // 店铺下辖门店数量
    public int ShopCount;
    public String Avatar;
    public List<Product> Products;
    public String Description;
    /**
     * BigDecimal coordinates are null when unset, not 0.
     */
    public BigDecimal Latitude;
    public BigDecimal Longitude;
    public String FullAddress;
    public boolean IsActivity;
}
