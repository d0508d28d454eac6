/*
 * Concrete, unchanged use of the abstract help tutorial pager fragment.
 */
package com.dravitro.smartalarm.ui.fragment;

public class DefaultHelpTutorialFragment extends HelpTutorialFragment2 {
}
