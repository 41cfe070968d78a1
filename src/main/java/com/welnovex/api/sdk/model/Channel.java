/*
 * Serializable channel record holding its Tag list; Tags is null, not empty, until assigned, so
 * callers that iterate it must check.
 */
package com.welnovex.api.sdk.model;

import java.io.Serializable;
import java.util.List;

public class Channel implements Serializable {
    private static final long serialVersionUID = -8231110882457171564L;
    public int ChannelId;
    public String ChannelName;
    public String ChannelUrlName;
    public List<Tag> Tags;
}
