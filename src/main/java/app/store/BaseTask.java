/*
 * Wraps a Result that holds a store task's outcome; getError, getResult and isComplete all read
 * the current state, and a handle can be set by subclasses.
 */
package app.store;

import data.Result;

/**
 * A store task with optional names; its outcome is kept in state.
 */
public class BaseTask implements Task
{
	protected Result state = new Result();
	private final String[] names;
	private NamedHandle handle;

	public BaseTask()
	{
		// With no name given, getNames returns an empty array, not null.
		names = new String[0];
	}

	public BaseTask(String name)
	{
		names = new String[] { name };
	}

	@Override
	public String[] getNames()
	{
		return names;
	}

	@Override
	public CodedException getError()
	{
		return state.getError();
	}

	@Override
	public Result getResult()
	{
		return state;
	}

	@Override
	public void reset()
	{
		// Replaces the outcome with a fresh Result, so isComplete and getError then report on the
		// new one.
		state = new Result();
	}

	@Override
	public NamedHandle getHandle()
	{
		return handle;
	}

	protected void setHandle(NamedHandle h)
	{
		handle = h;
	}

	@Override
	public boolean isComplete()
	{
		return state.isComplete();
	}
}
