/*
 * Plain comment record; unlike most model classes here, it is not Serializable.
 */
package com.welnovex.api.sdk.model;

import java.util.Date;

public class Comment {
    public int AuthorId;
    public String AuthorName;
    public String Avatar96;
    public String Content;
    public Date CommentDate;
    public int Role;
}
