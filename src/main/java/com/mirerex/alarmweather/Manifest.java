/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.mirerex.alarmweather;

public final class Manifest {
	
	final public static class permission {
		
		public static final String C2D_MESSAGE = "com.mirerex.alarmweather.permission.C2D_MESSAGE"; 
	}
}
