/*
 * Unchecked exception that JalaliDate.setDay throws when a day lies outside the allowed range for
 * its month.
 */
package calendar;

public class InvalidDayException extends RuntimeException
{
	public InvalidDayException(String s)
	{
		super(s);
	}
}
