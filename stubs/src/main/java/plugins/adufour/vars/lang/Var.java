package plugins.adufour.vars.lang;

/**
 * Stand-in for the host's variable: a named value.
 */
public class Var<T>
{
	public final String name;
	private T value;

	public Var(String name, T defaultValue)
	{
		this.name = name;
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
