/*
 * Serializable task record with owner, bidding, contract, grading and location details, plus int
 * constants for codes named after task status and mode.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Task implements Serializable {
    /**
     * Status codes run from 0 to 5; a new Task has Status 0, which equals STATUS_POSTED, until
     * something sets it.
     */
    public static final int STATUS_POSTED = 0;
    public static final int STATUS_ASSIGNED = 1;
    public static final int STATUS_APPLY_COMPLETE = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_CLOSED = 4;
    public static final int STATUS_CANCELED = 5;

    /**
     * Mode codes run from 0 to 4; a new Task has Mode 0, which equals MODE_POST.
     */
    public static final int MODE_POST = 0;
    public static final int MODE_BUY_NOW = 1;
    public static final int MODE_INQUIRY = 2;
    public static final int MODE_PUBLIC_INQUIRY = 3;
    public static final int MODE_INVITE_INQUIRY = 4;

    private static final long serialVersionUID = -4114647640776839588L;

    public int Id;
    public String Title;
    public String Description;
    /**
     * ImageUrls and Images are separate fields, and nothing here keeps the string and the list in
     * step.
     */
    public String ImageUrls;
    public List<String> Images;
    public String NickName;
    public int Status;
    public int Amount;
    public boolean RealSettlement;
    public Date Deadline;
    public Date PostDate;
    public int TagId;
    public String TagName;
    public int Mode;
    public int ChannelId;
    /**
     * The nested grades and ContractInfo are null until set, so readers must check them before
     * use.
     */
    public EmployerGrade EmployerGrade;
    public MonkeyGrade MonkeyGrade;
    public int OwnerId;
    public int ServiceApproach;
    public Date BidDate;
    public boolean IsAnonymous;
    public String OwnerName;
    public String Version;
    public Date ContractDate;
    public ContractInfo ContractInfo;
    public String OwnerAvatar;
    public String Avatar48;
    public boolean Concerned;
    public boolean HeBid;
    public Address Address;
    public double Distance;
    public String Area;
    public int BidCount;
    public int ContractAmount;
    /**
     * Primitive coordinates read 0.0 when unset; they are kept apart from the nested Address,
     * which has its own LatLng.
     */
    public double Latitude;
    public double Longitude;
    public String Phone;
    public int Biddings;
    public int AuditStatus;
}
