/*
 * Writes and reads nullable values to a Parcel by prefixing each with an int flag, 0 for null and
 * 1 for present, followed by the value when present. Each read must happen in the same order as
 * its matching write, since a Parcel is read sequentially. Files travel as absolute paths, times
 * as milliseconds from Time.toMillis(false), and enums by name().
 */
package com.dravitro.smartalarm.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import java.io.File;

/**
 * Utility methods for use with parcelable objects.
 */
public final class ParcelUtils2 {


	public static void writeNullableString(Parcel dest, String s) {
		if (s == null)
		{
			dest.writeInt(0);
		}
		else
		{
			dest.writeInt(1);
			dest.writeString(s);
		}
	}

	public static String readNullableString(Parcel in) {
		return (in.readInt() == 1) ? in.readString() : null;
	}



	public static void writeFile(Parcel dest, File f) {
		if (f == null)
		{
			dest.writeInt(0);
		}
		else
		{
			dest.writeInt(1);
			dest.writeString(f.getAbsolutePath());
		}
	}

	public static File readFile(Parcel in) {
		return (in.readInt() == 1) ? new File(in.readString()) : null;
	}



	public static void writeTime(Parcel dest, Time time) {
		if (time == null)
		{
			dest.writeInt(0);
		}
		else
		{
			dest.writeInt(1);
			dest.writeLong(time.toMillis(false));
		}
	}

	/**
	 * Unlike the other readers, this never returns null: an absent time yields a new, unset Time
	 * object.
	 */
	public static Time readTime(Parcel in) {
		Time time = new Time();
		if (in.readInt() == 1)
		{
			time.set(in.readLong());
		}
		return time;
	}




	public static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
		return (in.readInt() == 0) ? null : creator.createFromParcel(in);
	}


	public static void writeParcelable(Parcel dest, int parcelFlags, Parcelable value) {
		if (value == null)
		{
			dest.writeInt(0);
		}
		else
		{
			dest.writeInt(1);
			value.writeToParcel(dest, parcelFlags);
		}
	}



	public static <T extends Enum<T>> T readEnum(Parcel in, T[] allValues) {
		// Any nonzero flag counts as present here. A name that matches no constant in allValues
		// gives null, the same result as an absent value.
		return (in.readInt() != 0) ? findEnum(in.readString(), allValues) : null;
	}


	public static <T extends Enum<T>> void writeEnum(Parcel dest, T value) {
		if (value == null)
		{
			dest.writeInt(0);
		}
		else
		{
			dest.writeInt(1);
			dest.writeString(value.name());
		}
	}


	private static <T extends Enum<T>> T findEnum(String name, T[] allValues) {
		for (T candidate : allValues) {
			if (name.equals(candidate.name())) {
				return candidate;
			}
		}
		return null;
	}
}
