package com.dravitro.smartalarm.ui.fragment;

/**
 * Marker interface for fragments.
 */
public interface FragmentMarker {
}
