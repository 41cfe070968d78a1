/*
 * Plain holder for one cell tower's identifiers and radio type.
 */
package com.welnovex.app.common;

/**
 * 基站信息，由AppContext从TelephonyManager读取，用于基站定位
 */
public class CellIDInfo {
	public int CellID;
	public String MobileCountryCode;
	public String MobileNetworkCode;
	public int LocationAreaCode;
	public String RadioType;
}
