/*
 * Process-wide Application object whose single public field lets components share data across
 * activities.
 */
package com.ixrovio.tomcom;

import android.app.Application;

public class tomcomApplication extends Application {
    /** Data waiting for the page; PageClient drops it once a page has finished loading. */
    public Object pendingData;
}
