/*
 * Serializable post counters; nothing here keeps Total equal to the sum of the four To counts.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;

public class PostsCount implements Serializable {
    private static final long serialVersionUID = 494293037325289668L;
    public int Total;
    public int ToBiddings;
    public int ToCompletes;
    public int ToContracts;
    public int ToGrades;
}
