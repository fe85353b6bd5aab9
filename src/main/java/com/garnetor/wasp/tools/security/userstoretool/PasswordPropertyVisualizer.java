/*
 * Visualizer for the "password" property: it registers under that name with its own icon and uses
 * a PasswordVisualizerPanel as its component.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.security.userstoretool.ui.PasswordVisualizerPanel;

public class PasswordPropertyVisualizer extends AbstractPropertyVisualizer {
	public PasswordPropertyVisualizer() {
		super("password", "com/garnetor/wasp/tools/security/userstoretool/ui/password_property_obj.gif");
	}
			
	protected IVisualizerComponent createVizualizerComponent() {
		return new PasswordVisualizerPanel();
	}
}
