/*
 * Latitude and longitude pair held as BigDecimal; not Serializable.
 */
package com.welnovex.api.sdk.model;

import java.math.BigDecimal;

public class Coordinate {
    public BigDecimal Latitude;
    public BigDecimal Longitude;

    /**
     * Stores both arguments as given, with no null or range check.
     */
    public Coordinate(BigDecimal latitude, BigDecimal longitude)
    {
        Latitude = latitude;
        Longitude = longitude;
    }
}
