/*
 * Serializable coordinate pair as doubles, used by Address; both default to 0.0.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

public class LatLng implements Serializable {
    private static final long serialVersionUID = 4857000865488275628L;

    public double Latitude;
    public double Longitude;
}
