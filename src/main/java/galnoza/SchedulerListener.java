/*
 * Creates a Windows scheduled task for the ETL tool from the schedule chosen in the main window's
 * schedule dialog. A selection other than "none", on a system whose upper-cased OS name starts
 * with "WINDOWS", runs schtasks to run etltool.bat in the tool directory as System. In every case
 * the dialog is then hidden and the configuration is reloaded from control_file.xml.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This class is responsible for listening and performing a task to schedule an EtlTool too. */
public class SchedulerListener implements ActionListener {
  private final Logger logger;
  private MainWindow frame;

  protected SchedulerListener(MainWindow frame) {
    this.frame = frame;
    logger = LogManager.getLogger(SchedulerListener.class);
  }

  @Override
  public void actionPerformed(ActionEvent event) {

    // The none value for scheduling means simply no scheduling for EtlTool
    if (!"none".equals(frame.scheduleCombo.getSelectedItem().toString())) {
      // scheduling is possible only for Windows OS
      if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
        Process p = null;
        EtlRun.logAtLevel(
            2,
            "schtasks /create /tn ",
            MainWindow.etlTool.etltoolName,
            " /tr ",
            MainWindow.etlTool.etltoolDirectory,
            "/etltool.bat /sc ",
            frame.scheduleCombo.getSelectedItem().toString(),
            " /ru System");

        try {
          Runtime rt = Runtime.getRuntime();
          // Each array element is passed as a single argument, so a task name or directory
          // containing spaces is not split.
          p =
              rt.exec(
                  new String[] {
                    "schtasks",
                    "/create",
                    "/tn",
                    MainWindow.etlTool.etltoolName,
                    "/tr",
                    MainWindow.etlTool.etltoolDirectory + "/etltool.bat",
                    "/sc",
                    frame.scheduleCombo.getSelectedItem().toString(),
                    "/ru",
                    "System"
                  });
        } catch (Exception ex) {
          EtlRun.logAtLevel(2, "Can not run the etltool scheduled task");
        }
        try {
          // waitFor blocks the event thread until schtasks exits; destroy runs only on exit code
          // zero.
          if (p != null && p.waitFor() == 0) {
            p.destroy();
          }
        } catch (InterruptedException ex) {
          EtlRun.logAtLevel(2, "Can not stop the process to create scheduled task");
        }
      }
    } else {
      logger.info("No scheduling for EtlTool");
    }

    // Hidden even when scheduling failed or was skipped.
    frame.scheduleFrame.setVisible(false);

    try {
      // A reload failure is only logged, so the dialog stays closed.
      EtlTool.loadConfig(MainWindow.etlTool.etltoolDirectory + "/control_file.xml");
    } catch (JAXBException ex) {
      logger.error(ex.getMessage());
    }
  }
}
