package plugins.adufour.ezplug;

import icy.plugin.abstract_.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's EzPlug: a plugin whose inputs and outputs are EzVars shown in its UI.
 */
public abstract class EzPlug extends Plugin
{
	/** Stand-in for the EzPlug window: prints its messages. */
	public static class EzGUI
	{
		public void setProgressBarMessage(String message)
		{
			System.out.println(message);
		}
	}

	private final ArrayList<EzVar<?>> components = new ArrayList<EzVar<?>>();
	private final EzGUI ui = new EzGUI();

	protected abstract void initialize();

	protected abstract void execute();

	public abstract void clean();

	protected void addEzComponent(EzVar<?> component)
	{
		components.add(component);
	}

	public EzGUI getUI()
	{
		return ui;
	}

	/**
	 * What the host does: lays out the components, lets the user set them, then runs the plugin.
	 */
	public void run(User user)
	{
		initialize();
		user.set(components);
		execute();
	}

	/** The user in front of the plugin's window. */
	public interface User
	{
		void set(List<EzVar<?>> components);
	}
}
