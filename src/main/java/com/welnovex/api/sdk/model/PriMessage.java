/*
 * Serializable private message record with contact, time, content and read flag; IsRead defaults
 * to false and SendTime to null.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class PriMessage implements Serializable {
    private static final long serialVersionUID = 6789823141859672164L;

    public int Id;
    public int ContactId;
    public String ContactName;
    public Date SendTime;
    public String Content;
    public String Avatar48;
    public boolean IsRead;
}
