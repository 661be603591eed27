package com.veltania.CORBA;

/**
 * This class does nothing but hold the version string.
 **/

public final class Version {
	/**
	 * A plain public static field, so any code can reassign it at runtime.
	 */
	public static String version = "3.1.2";
};
