/*
 * Unchecked exception that JalaliDate.setYear throws when the year is zero.
 */
package calendar;

public class InvalidYearException extends RuntimeException
{
	public InvalidYearException(String s)
	{
		super(s);
	}
}
