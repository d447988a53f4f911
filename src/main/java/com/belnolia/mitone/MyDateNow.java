/*
 * Plain holder for a time value and two formatted strings.
 */
package com.belnolia.mitone;

public class MyDateNow {
	public long NowTimes;
	public String NowDateString;
	public String TimesString;
}
