package plugins.adufour.ezplug;

/**
 * Stand-in for the host's EzVar: a named value of an EzPlug.
 */
public class EzVar<T>
{
	public final String name;
	private T value;

	public EzVar(String name, T value)
	{
		this.name = name;
		this.value = value;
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
