/*
 * Serializable short task reference whose status is a text alias, not one of Task's int codes.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.Date;

public class RelatedTask implements Serializable {
    private static final long serialVersionUID = 7273118848091609545L;

    public int Id;
    public String Title;
    public Date PostDate;
    public int OwnerId;
    public String StatusAlias;
}
