package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** This class is used to refresh the panel of the main window. */
public final class RefreshListener2 implements ActionListener {
  private MainWindow frame;

  protected RefreshListener2(MainWindow frame) {
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    // Only redraws from the frame's current state; no field or setting changes here.
    frame.refreshView();
  }
}
