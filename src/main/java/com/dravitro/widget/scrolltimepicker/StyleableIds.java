/*
 * Holds the attribute arrays passed to obtainStyledAttributes and, for each array, the index
 * constants used to read values back from the resulting TypedArray.
 */
package com.dravitro.widget.scrolltimepicker;

public final class StyleableIds {
	public static final class Styleable {
		// ScrollNumberView
		public static final int[] ScrollNumberView = { 
			2130772082, 2130772083
		};
		/**
		 * Each index constant is the position of its attribute in the array above, so reordering
		 * an array means renumbering its indexes.
		 */
		public static final int ScrollNumberView_textSize = 0;
		public static final int ScrollNumberView_textColor = 1;
		// ScrollNumberPickerView
		public static final int[] ScrollNumberPickerView = {
			2130772077, 2130772078, 2130772079,
			2130772080, 2130772081
		};
		public static final int ScrollNumberPickerView_incrementId = 0;
		public static final int ScrollNumberPickerView_currentId = 1;
		public static final int ScrollNumberPickerView_decrementId = 2;
		public static final int ScrollNumberPickerView_minValue = 3;
		public static final int ScrollNumberPickerView_maxValue = 4;
		// ScrollTimePickerView
		public static final int[] ScrollTimePickerView = { 
			2130772084, 2130772085, 2130772086, 2130772087, 2130772088
		};
		/**
		 * Read by the ScrollTimePickerView constructor; indexes 0 to 4 follow the five entries of
		 * the ScrollTimePickerView array in order.
		 */
		public static final int ScrollTimePickerView_hoursId = 0;
		public static final int ScrollTimePickerView_minutesId = 1;
		public static final int ScrollTimePickerView_amPmContainerId = 2;
		public static final int ScrollTimePickerView_amId = 3;
		public static final int ScrollTimePickerView_pmId = 4;
	}
}
