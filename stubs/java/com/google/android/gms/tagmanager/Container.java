/*
 * Stand-in for the Google Play services Tag Manager class com.google.android.gms.tagmanager.Container: the app only
 * stores it, so it has no members.
 */
package com.google.android.gms.tagmanager;

public class Container
{
	Container()
	{
	}
}
