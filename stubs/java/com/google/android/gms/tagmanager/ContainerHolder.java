/*
 * Stand-in for the Google Play services Tag Manager interface com.google.android.gms.tagmanager.ContainerHolder: only
 * the member the app calls.
 */
package com.google.android.gms.tagmanager;

public interface ContainerHolder
{
	public Container getContainer();
}
