/*
 * Paging block of a server reply; its public field names double as the JSON keys Gson fills them
 * from.
 */
package com.welnovex.api.sdk.result;

import java.io.Serializable;

public class Pager implements Serializable {
	private static final long serialVersionUID = 4734835406371774533L;
	
	public int PageIndex;
	public int PageSize;
	public int PageCount;
	public int Total;
}
