/*
 * Serializable address holder with text parts and a nested LatLng, which stays null until
 * assigned.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

public class Address implements Serializable{
    private static final long serialVersionUID = 5547478074108884806L;

    public String FullAddress;
    public String Area;
    public String City;
    public LatLng LatLng;
}
