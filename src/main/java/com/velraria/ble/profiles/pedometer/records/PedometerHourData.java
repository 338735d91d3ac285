package com.velraria.ble.profiles.pedometer.records;

/**
 * One hour of a pedometer's day record: the step count, the calories, the distance walked in
 * metres and the active minutes of that hour.
 */
public class PedometerHourData
{
	private final int year, month, day, hour, steps, calories, distance, activeMinutes;

	public PedometerHourData(final int year, final int month, final int day, final int hour, final int steps,
			final int calories, final int distance, final int activeMinutes)
	{
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.steps = steps;
		this.calories = calories;
		this.distance = distance;
		this.activeMinutes = activeMinutes;
	}

	public int getYear()
	{
		return year;
	}

	public int getMonth()
	{
		return month;
	}

	public int getDay()
	{
		return day;
	}

	public int getHour()
	{
		return hour;
	}

	public int getSteps()
	{
		return steps;
	}

	public int getCalories()
	{
		return calories;
	}

	public int getDistance()
	{
		return distance;
	}

	public int getActiveMinutes()
	{
		return activeMinutes;
	}
}
