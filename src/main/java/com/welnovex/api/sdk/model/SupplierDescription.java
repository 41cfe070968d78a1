/*
 * Serializable wrapper around a single Description string.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

public class SupplierDescription implements Serializable {
    private static final long serialVersionUID = -1925089204357999318L;

    public String Description;
}
