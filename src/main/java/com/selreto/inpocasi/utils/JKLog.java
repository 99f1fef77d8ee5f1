/*
 * Logging calls with tag and subtag overloads; every method body is empty, so any message passed
 * is discarded without output.
 */
package com.selreto.inpocasi.utils;

public class JKLog {
	
	private static final boolean DEBUG = false;
	
	public static void d(String message){
	}
	
	public static void e(String message){
	}
	
	public static void i(String tag, String message){
	}	
	
	public static void d(String tag, String message){
	}

	public static void e(String tag, String message){
	}

    public static void i(String tag, String subtag, String message){
    }
}
