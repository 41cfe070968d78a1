/*
 * Serializable rating record with a total Grade plus separate CompleteQuality, ServiceAttitude and
 * WorkingSpeed scores; Task holds one in its EmployerGrade field.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class EmployerGrade implements Serializable {
    private static final long serialVersionUID = -7561953727211066650L;

    public int EmployerId;
    public String EmployerName;
    public int Grade;
    public String SupplierName;
    public int CompleteQuality;
    public Date GradeDate;
    public int ServiceAttitude;
    public int WorkingSpeed;
    public String Description;
}
