/*
 * Serializable system message with id, send time, content and a read flag that defaults to false.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class SysMessage implements Serializable {
    private static final long serialVersionUID = 1153395548138895855L;

    public int Id;
    public Date SendTime;
    public String Content;
    public boolean IsRead;
}
