/*
 * Serializable district record whose Landmark list stays null until assigned.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.List;

public class District implements Serializable {
    private static final long serialVersionUID = 135667926596992888L;

    public int DistrictId;
    public String DistrictName;
    public String DistrictUrlName;
    public List<Landmark> Landmarks;
}
