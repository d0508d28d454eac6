package com.dravitro.backend.ui;

/**
 * Marks a screen whose views are not reported to analytics.
 */
public interface CrmAnalyticsIgnorable {
}
