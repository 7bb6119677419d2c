package icy.type;

/**
 * Stand-in for the host's pixel data types.
 */
public enum DataType
{
	/**
	 * Only DOUBLE here, unlike Icy's several types.
	 */
	DOUBLE
}
