/*
 * A unit of work reporting names, error, result, handle and completion, which can be reset.
 */
package app.store;

import data.Result;

public interface Task
{
	public String[] getNames();
	public CodedException getError();
	public Result getResult();
	public void reset();
	public NamedHandle getHandle();
	public boolean isComplete();
}
