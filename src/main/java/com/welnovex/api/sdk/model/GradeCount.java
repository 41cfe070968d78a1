/*
 * Grade counters as Total, Good, Normal and Bad; nothing here keeps Total equal to their sum.
 */
package com.welnovex.api.sdk.model;

public class GradeCount {
    public int Total;
    public int Good;
    public int Normal;
    public int Bad;
}
