/*
 * Serializable supplier summary that gathers products, tags, contract records and shops, along
 * with rating, certification and location fields.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.List;

public class SummarySupplier implements Serializable {
    private static final long serialVersionUID = -353869430914876278L;

    /**
     * Leaves every reference field null, including all four lists.
     */
    public SummarySupplier() {
    }

    /**
     * Sets only ShopName; every other field keeps its default.
     */
    public SummarySupplier(String shopName) {
        ShopName = shopName;
    }

    public int MonkeyId;
    public String ShopName;
    public String ShopAddress;
    public boolean EnterpriseCertification;
    public boolean RealNameCertification;
    public boolean DepositPaided;
    public boolean AcceptGold;
    public boolean Concerned;
    public int Grade;
    // 好评度
    public int PraiseRate;
    public List<Product> Products;
    // 店铺下辖门店数量
    public int ShopCount;
    // 联系电话
    public String Cellphone;
    public String Avatar;
    public String Avatar48;
    public boolean IsActivity;
    public List<Tag> Tags;
    public List<ContractRecord> Contracts;
    public List<Shop> Shops;
    public double Latitude;
    public double Longitude;
    /**
     * Boxed Double, so it can be null when no distance is set, unlike the primitive Distance in
     * Shop.
     */
    public Double Distance;
}
