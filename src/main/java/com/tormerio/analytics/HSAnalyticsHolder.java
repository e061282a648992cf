/*
 * Holds the single HSAnalytics instance and creates it when this class is first initialized.
 */
package com.tormerio.analytics;

class HSAnalyticsHolder
{
    static HSAnalytics instance = new HSAnalytics();
}
