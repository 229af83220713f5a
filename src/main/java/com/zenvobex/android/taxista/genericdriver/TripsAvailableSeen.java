/*
 * Static holder for ids of regular and scheduled trips that have been seen, plus a pending count.
 * The count getters return 0 while an array is null. countPending is set only through setCount and
 * is separate from the two arrays.
 */
package com.zenvobex.android.taxista.genericdriver;

public class TripsAvailableSeen {

	public static long[] TripRegular;

	public static long[] TripScheduled;

	private static int countPending = 0;

	public static long[] getTripRegular() {

		return TripRegular;
	}

	public static long[] getTripScheduled() {

		return TripScheduled;
	}

	/**
	 * Returns the array length, so an empty array and a null array both give 0.
	 */
	public static long getCountTripsRegular() {
		long countTrip = 0;

		if (TripRegular != null)
			countTrip = getTripRegular().length;

		return countTrip;
	}

	public static long getCountTripsSchuduled() {
		long countTrip = 0;

		if (TripScheduled != null)
			countTrip = getTripScheduled().length;

		return countTrip;
	}

	public static int getCountPending() {

		return countPending;
	}

	public static void setCount(int count) {
		countPending = count;
	}

}
