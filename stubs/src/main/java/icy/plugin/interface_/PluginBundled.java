package icy.plugin.interface_;

/**
 * Stand-in for the host's interface of a plugin bundled with a main plugin.
 */
public interface PluginBundled
{
	public String getMainPluginClassName();
}
