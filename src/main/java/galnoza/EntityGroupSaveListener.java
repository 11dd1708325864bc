package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Action triggered by a click on the save button of in the entity group definition dialog box.
 *
 * <p>This listener tries to create a new entity group and updates the list of entities from
 * repository.
 */
public final class EntityGroupSaveListener implements ActionListener {
  private MainWindow frame;

  protected EntityGroupSaveListener(MainWindow frame) {
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {

    // check the validity of entity group name
    boolean isValid = true;
    // A null field or a name under 2 characters stops here; nothing is queried or reloaded.
    if (frame.groupNameField == null || frame.groupNameField.getText().length() < 2) {
      isValid = false;
      frame.messageLabel.setText("Entity group name must have more than 2 characters");
    }

    if (isValid && !"".equals(frame.groupNameField.getText())) {
      Connection c = DatabaseHelper.openConnection(MainWindow.etlTool);
      PreparedStatement s = null;
      try {
        boolean isExist = false;
        // The name is bound as a parameter; a count above zero means the name is taken.
        s = c.prepareStatement("SELECT COUNT(*) FROM entities_groups WHERE entities_group_name=?;");
        s.setString(1, frame.groupNameField.getText());
        ResultSet rs = s.executeQuery();
        if (rs != null) {
          if (rs.next()) {
            isExist = rs.getInt(1) != 0;
          }
        }
        if (isExist) {
          isValid = false;
          rs.close();
          frame.messageLabel.setText(
              "entity group " + frame.groupNameField.getText() + " already exists");
        } else {
          if (isValid && DatabaseHelper.isUsePostgres()) {
            // The previous statement is closed before the variable is reassigned, so it is not
            // left open.
            DatabaseHelper.closeStatement(s);
            // The next id is computed inside the insert: 1 on an empty table, else the highest id
            // plus one.
            s =
                c.prepareStatement(
                    "INSERT INTO entities_groups(entities_group_id,entities_group_name) VALUES((SELECT CASE WHEN COUNT(entities_group_id)=0 THEN 1 ELSE MAX(entities_group_id)+1 END FROM entities_groups),?);");
            s.setString(1, frame.groupNameField.getText());
            s.executeUpdate();
          }
          if (isValid && DatabaseHelper.isUseMysql()) {
            DatabaseHelper.closeStatement(s);
            // No id is given here; the id column is left to the database.
            s = c.prepareStatement("INSERT INTO entities_groups(entities_group_name) VALUES(?);");
            s.setString(1, frame.groupNameField.getText());
            s.executeUpdate();
          }
        }
      } catch (SQLException e) {
        isValid = false;
        frame.messageLabel.setText(e.getMessage());
      } finally {
        DatabaseHelper.closeStatement(s);
        DatabaseHelper.closeConnection(c);
      }
    }

    // SQL errors set isValid false and show the error. With neither database flag set, nothing is
    // inserted yet the reload still runs.
    if (isValid) {
      frame.reloadGroups();
    }
  }
}
