package icy.gui.frame.progress;

/**
 * Stand-in for the host's announce frame: prints the message.
 */
public class AnnounceFrame
{
	public AnnounceFrame(String message)
	{
		System.out.println(message);
	}
}
