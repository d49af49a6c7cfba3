/*
 * Holds the SDK build number and version as mutable static strings.
 */
package com.renravia.cameralive.core;

public class Config {
	public static String BUILD="21";
	
	public static String VERSION="1.5.14"; 
}
