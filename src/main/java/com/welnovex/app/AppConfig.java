/*
 * Holds app-wide constants plus static fields that screens read and write to share the current
 * filter, tab and selection state. The address adapter, for one, compares activeAddress with a row
 * position to decide which radio button starts checked.
 */
package com.welnovex.app;

public class AppConfig {
	public static final String IMAGE_WARE_HOUSE_CONTENT = "http://www.shop.example/ImageWareHouse/Content/";  
  
	public static final int MAP_ZOOM = 13;
	
	public static final int CONCERN_TASKS = 0;
	public static final int CONCERN_PRODUCTS = 1;
	public static final int CONCERN_SUPPLIERS = 2;
	public static final int CONCERN_USERS = 3;
	
	public static final int TASKS_ALL = 0;
	public static final int TASKS_TO_CONTRACT = 2;
	public static final int TASKS_TO_COMPLETE = 3;
	public static final int TASKS_TO_GRADE = 4;
	
	/**
	 * Grades run from 3 for good down to 1 for bad.
	 */
	public static final int GRADE_GOOD = 3;
	public static final int GRADE_NORMAL = 2;
	public static final int GRADE_BAD = 1;
	
	public static final int MESSAGES_PRIVATE = 0;
	public static final int MESSAGES_SYSTEM = 1;
	
	public static int activeChannelId = 0;
	public static int activeTagId = 0; 
	public static int activeDistrictId = 0; 
	public static int activeLandmarkId = 0; 
	public static int activeOrder = 0; 
	
	public static int activeGrade = GRADE_GOOD;
	public static int activePosts = 0;
	public static int activeOrders = 0;
	public static int activeConcerns = 0;
	public static int activeMessage = 0;
	
	/**
	 * Row index of the chosen address; at 0 the first row's radio button starts checked.
	 */
	public static int activeAddress = 0;
	
	public static int selectedShopId = -1;
	
	/**
	 * Starts at -1, which no list index can equal.
	 */
	public static int map_suppliers_index = -1;
	
	public static boolean concernAfterLogin = false;
}
