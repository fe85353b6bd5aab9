package com.garnetor.wasp.tools.common.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Opens a popup menu where the platform's popup trigger (e.g. right click) happens.
 */
public class PopupMouseAdapter extends MouseAdapter
{
	private JPopupMenu popup;

	public PopupMouseAdapter(JPopupMenu popup)
	{
		this.popup = popup;
	}

	/**
	 * Both press and release are checked because platforms differ in which of the two reports the
	 * popup trigger.
	 */
	public void mousePressed(MouseEvent e)
	{
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		showPopup(e);
	}

	private void showPopup(MouseEvent e)
	{
		if (e.isPopupTrigger())
			popup.show(e.getComponent(), e.getX(), e.getY());
	}
}
