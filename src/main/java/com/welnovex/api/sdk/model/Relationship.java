/*
 * Serializable bid relation record with location, service and bid fields.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, the JVM computes one from the class shape, so any field
 * change breaks data serialized earlier.
 */
public class Relationship implements Serializable {
    public int Relation;
    public String City;
    public String Area;
    public String FullAddress;
    public double Longitude;
    public double Latitude;
    public int ServiceApproach;
    public String Description;
    public int CanDo;
    public int BidId;
    public int BidAmount;
    public boolean RealSettlement;
}
