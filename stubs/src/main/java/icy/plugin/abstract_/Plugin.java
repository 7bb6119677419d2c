package icy.plugin.abstract_;

/**
 * Stand-in for the host's plugin base class.
 */
public abstract class Plugin
{
}
