package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Actions related to the creation of new fields.
 *
 * <p>This {@link ActionListener} is used to add some more fields to the existing set of fields of
 * an entity configuration.
 */
public final class AddFieldRowListener implements ActionListener {
  private MainWindow frame;

  protected AddFieldRowListener(MainWindow frame) {
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    FieldDefinition newField =
        new FieldDefinition(frame.extraFieldNameField.getText(), "", "yes", "part", "none", "text", "extra");
    String[] usageOptions = new String[] {"yes", "no", "entity", "date"};
    String[] typeOptions = new String[] {"text", "date", "numeric"};
    String[] modeOptions = new String[] {"part"};

    // The five frame lists must stay index-aligned with etlTool.fields, so each gets exactly one
    // entry per new field.
    MainWindow.etlTool.fields.add(newField);
    frame.fieldNameFields.add(new JTextField(newField.name));
    frame.operandFields.add(new JTextField(newField.operand));
    // A new JComboBox selects its first item, so the row starts at part, text and yes.
    frame.operatorCombos.add(new JComboBox<>(modeOptions));
    frame.typeCombos.add(new JComboBox<>(typeOptions));
    frame.usageCombos.add(new JComboBox<>(usageOptions));

    frame.refreshView();
  }
}
