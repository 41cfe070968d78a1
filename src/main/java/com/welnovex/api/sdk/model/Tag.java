/*
 * Serializable tag record with id, name, URL name and hot flag; Channel holds a list of these.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

public class Tag implements Serializable {
    private static final long serialVersionUID = -5928669056136146617L;

    public int TagId;
    public String TagName;
    public String TagUrlName;
    public boolean TagIsHot;
}
