/*
 * A CodedException for store failures; both forms use code 0, the second also wrapping a cause.
 */
package app.store;

public class StoreException extends CodedException
{
	public StoreException()
	{
		super(0);
	}
	
	public StoreException(Throwable t)
	{
		super(t);
	}
}
