/*
 * Serializable record of a message contact with sender and accepter ids and roles; IsRead defaults
 * to false and SendTime to null until set.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class Contact implements Serializable {
    private static final long serialVersionUID = 2845384768330556087L;

    public int Count;
    public int ContactId;
    public String ContactName;
    public int AccepterId;
    public String Content;
    public Date SendTime;
    public String Avatar48;
    public boolean IsRead;
    public int SenderId;
    public int SenderRole;
    public int Id;
    public int AccepterRole;
}
