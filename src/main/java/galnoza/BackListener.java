/*
 * Forwards a Back click to the main window's goBack method, using the window given at
 * construction.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class BackListener
	implements ActionListener {
	
	private MainWindow frame;
	
	protected BackListener(MainWindow frame)
	{
		this.frame = frame;
	}	
	
	@Override
	public final void actionPerformed(final ActionEvent evt)
    {
		frame.goBack();
    }
}
