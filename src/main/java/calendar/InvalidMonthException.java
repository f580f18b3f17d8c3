/*
 * Unchecked exception that JalaliDate.setMonth throws when a month falls outside 1 to 12.
 */
package calendar;

public class InvalidMonthException extends RuntimeException
{
	public InvalidMonthException(String s)
	{
		super(s);
	}
}
