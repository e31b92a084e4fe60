/*
 * Stand-in for the Google Play services Tag Manager class com.google.android.gms.tagmanager.Container: the app only
 * stores it; it holds the container id.
 */
package com.google.android.gms.tagmanager;

public class Container
{
	private final String mContainerId;

	Container(String containerId)
	{
		mContainerId = containerId;
	}

	@Override
	public String toString()
	{
		return "Container " + mContainerId;
	}
}
