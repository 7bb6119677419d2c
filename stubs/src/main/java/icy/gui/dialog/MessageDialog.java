package icy.gui.dialog;

/**
 * Stand-in for the host's message dialog: prints the message.
 */
public class MessageDialog
{
	public static final int ERROR_MESSAGE = 0;

	public static void showDialog(String message, int type)
	{
		System.out.println((type == ERROR_MESSAGE ? "Error: " : "") + message);
	}
}
