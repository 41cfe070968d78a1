/*
 * Serializable rating record keyed by MonkeyId, with a total Grade plus CooperationHappy and
 * PaymentTimely scores; Task holds one in its MonkeyGrade field.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class MonkeyGrade implements Serializable {
    private static final long serialVersionUID = 7699353958895871198L;

    public int MonkeyId;
    public String EmployerName;
    public Date GradeDate;
    public int Grade;
    public int CooperationHappy;
    public int PaymentTimely;
    public String Description;
    public String ShopName;
}
