/*
 * Serializable landmark record with id, name and URL name; District holds a list of these.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

public class Landmark implements Serializable {
    private static final long serialVersionUID = -5397585110147210659L;

    public int LandmarkId;
    public String LandmarkName;
    public String LandmarkUrlName;
}
