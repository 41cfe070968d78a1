/*
 * Serializable shop record; its BigDecimal coordinates can be null, while Distance is a primitive
 * double that reads 0.0 when unset.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class Shop implements Serializable {
    private static final long serialVersionUID = 877932460176945177L;

    public int Id;
    public String Name;
    public int MonkeyId;
    public String City;
    public String Area;
    public String FullAddress;
    public BigDecimal Longitude;
    public BigDecimal Latitude;
    public boolean IsFlagship;
    public double Distance;
}
