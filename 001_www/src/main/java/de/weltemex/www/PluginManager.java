/*
 * Turns each registered filter plugin into a Swing action named after the plugin, with its
 * description as the tooltip, and files it in one submenu per plugin category. createMenu gathers
 * those submenus under one top menu, and enableActions switches every registered action at once;
 * actions start disabled. Triggering an action calls the parent's pluginRunning(false) and then
 * starts the plugin on the parent's original image.
 */
package de.weltemex.www;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class PluginManager {
	protected class FilterAction extends AbstractAction {
		private final ImageFilterPlugin plugin;

		public FilterAction(ImageFilterPlugin plugin) {
			super(plugin.getPluginName());
			this.plugin = plugin;
		}

		public void actionPerformed(ActionEvent ev) {
			try {
				parent.pluginRunning(false);
				plugin.runInBackground(parent.getOriginalImage());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(parent, e.getMessage(), plugin
						.getPluginName()
						+ "-Filter", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	protected Map<String, JMenu> categories = new HashMap<String, JMenu>();

	protected List<FilterAction> actions = new LinkedList<FilterAction>();

	protected final BildFilter parent;

	public PluginManager(BildFilter parent) {
		this.parent = parent;
	}

	/**
	 * Registers an ImageFilterPlugin
	 */
	public void registerPlugin(ImageFilterPlugin plugin) {
		final String category = plugin.getPluginCategory();
		// The category string is the key, so plugins with equal categories share one submenu,
		// which is created on first use.
		JMenu submenu = categories.get(category);
		if (submenu == null) {
			categories.put(category, submenu = new JMenu(category));
		}
		final FilterAction action = new FilterAction(plugin);
		action.putValue(AbstractAction.SHORT_DESCRIPTION, plugin
				.getPluginDescription());
		// The action stays disabled until enableActions(true) is called.
		action.setEnabled(false);
		submenu.add(action);
		actions.add(action);
	}

	public final void enableActions(boolean enable) {
		final Iterator<FilterAction> it = actions.iterator();
		while (it.hasNext()) {
			it.next().setEnabled(enable);
		}
	}

	/**
	 * Create a Menu with all Actions to apply as filters to the images
	 * 
	 * @return the JMenu
	 */
	public JMenu createMenu(final String menuName) {
		final JMenu menu = new JMenu(menuName);
		// HashMap iteration has no fixed order, so the submenu order can differ from the
		// registration order.
		final Iterator<JMenu> it = categories.values().iterator();
		while (it.hasNext()) {
			menu.add(it.next());
		}
		return menu;
	}

	public final void parsePluginDirectory(URL[] urls) {
		new URLClassLoader(urls);
	}
}
