/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The vibrator
 * is a device: this stand-in only says on standard output what it was asked to do.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra( int frequency, long duration )
	{
		System.out.println( "vibra: frequency " + frequency + ", " + duration + " ms" );
	}
}
