/*
 * Exposes three static native methods from the android-codec library, loaded when the class
 * initialises; a load failure is only logged.
 */
package com.android.codec;

import android.util.Log;

public class FFmpegRecoder {
	
	
	public static native boolean initRecoder(String path,int width,int height,int fps);
	public static native boolean closeRecoder();
	public static native void recordData(byte[] pdata,int size);
	
	static{
		try{
			System.loadLibrary("android-codec");
		}catch(UnsatisfiedLinkError ule){
			Log.d("steven","load lib fail !!");
		}
	}
	
}
