package plugins.adufour.vars.lang;

/**
 * Stand-in for the host's variable: a named value (its name only shows in the host's GUI).
 */
public class Var<T>
{
	private T value;

	/**
	 * Drops the name, unlike the host's Var.
	 */
	public Var(String name, T defaultValue)
	{
		this.value = defaultValue;
	}

	public T getValue()
	{
		return value;
	}

	public void setValue(T value)
	{
		this.value = value;
	}
}
