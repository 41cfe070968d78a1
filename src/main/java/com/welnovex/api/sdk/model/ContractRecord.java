/*
 * Serializable summary row for one contract; SummarySupplier keeps a list of these in its
 * Contracts field.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class ContractRecord implements Serializable {
    private static final long serialVersionUID = 2577198739695260555L;

    public int Id;
    public int Amount;
    public Date ContractDate;
    public String Title;
    public boolean RealSettlement;
    public int Gold;
    public String EmployerName;
}
