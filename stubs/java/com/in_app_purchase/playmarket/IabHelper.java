/*
 * Stand-in for the Play Billing sample ("TrivialDrive") class IabHelper, repackaged by the app: the app only declares a
 * field of this type and never calls it, so it has no members.
 */
package com.in_app_purchase.playmarket;

public class IabHelper
{
}
