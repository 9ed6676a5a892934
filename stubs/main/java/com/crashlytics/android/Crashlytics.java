/*
 * Stand-in for the Crashlytics kit of the Fabric crash-reporting SDK (a remote service, not
 * rebuilt): an inert kit that Fabric.with accepts.
 */
package com.crashlytics.android;

public class Crashlytics {
}
