/*
 * Plain version record with name, numeric code and download URL; not Serializable.
 */
package com.welnovex.api.sdk.model;

public class NewVersion {
    public String VersionName;
    public int VersionCode;
    public String DownloadUrl;
}
