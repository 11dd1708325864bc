package galnoza;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Stores the EtlTool name given on the name page in the tool, writes control_file.xml in the data
 * folder and shows the scheduler window.
 */
public final class SaveParamsListener implements ActionListener {

    private MainWindow owner;

    protected SaveParamsListener(MainWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        EtlTool tool = MainWindow.etlTool;
        // The database url, user and password are in the tool as they were typed.
        tool.setEtltoolName(owner.nameField.getText());
        // The last line read is the one before the first line to read, so the import starts there.
        tool.writeControlFile(tool.lastFileRead, tool.firstLineToRead - 1);
        EtlRun.logAtLevel(0, "Parameters of EtlTool ", tool.etltoolName, " saved");

        owner.scheduleFrame = new JFrame("Scheduling of EtlTool " + tool.etltoolName);
        owner.scheduleFrame.setLayout(new FlowLayout());
        owner.scheduleFrame.add(new JLabel("Schedule:"));
        owner.scheduleCombo = new JComboBox<String>(new String[] {"none", "hourly", "daily", "weekly", "monthly"});
        owner.scheduleCombo.setFont(owner.font);
        owner.scheduleFrame.add(owner.scheduleCombo);
        JButton runButton = new JButton("Run EtlTool");
        runButton.setFont(owner.font);
        runButton.setForeground(Color.BLUE);
        runButton.addActionListener(new SchedulerListener(owner));
        owner.scheduleFrame.add(runButton);
        owner.scheduleFrame.setSize(450, 80);
        owner.scheduleFrame.setLocationRelativeTo(owner.window);
        owner.scheduleFrame.setVisible(true);
    }
}
