package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action triggered when
 * validating an extra field name
 *
 */
public final class ExtraFieldNameListener implements ActionListener {
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * ExtraFieldNameListener constructor
     *
     * @param newOwner Application main window
     */
    protected ExtraFieldNameListener(MainWindow newOwner) {
        owner = newOwner;
    }

    /**
     * Update of inherited method
     * <p>
     * Validates extra field name
     * </p>
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        boolean fieldNameOkay = true;
        int nameIdx = 0;

        // An empty name changes nothing, and the continue button keeps its previous state.
        if ((owner.extraFieldNameField.getText() != null) && (!"".equals(owner.extraFieldNameField.getText()))) {
            // first check if the name is ok
            if (!DatabaseHelper.isValidIdentifier(owner.extraFieldNameField.getText())) {
                // A failed identifier check sets fieldNameOkay to false, which skips the duplicate
                // loop.
                fieldNameOkay = false;
                owner.messageLabel.setText("The field name " + owner.extraFieldNameField.getText() + " is not valid");
                owner.messageLabel.setForeground(Color.RED);
            }

            // If name is ok -> does it correspond to a field name
            // In this case -> warn not okay
            while ((fieldNameOkay) && (nameIdx < owner.fieldNameFields.size())) {
                // The comparison is exact and case-sensitive, so "Price" and "price" are both
                // allowed.
                if (owner.fieldNameFields.get(nameIdx).getText().equals(owner.extraFieldNameField.getText())) {
                    fieldNameOkay = false;
                    owner.messageLabel.setText("This field name already exists");
                    owner.messageLabel.setForeground(Color.RED);
                }

                nameIdx++;
            }

            // no error -> invite to validate the name
            if (fieldNameOkay) {
                // Continue is enabled only when the name is a valid identifier and not already
                // used.
                owner.messageLabel.setText("Press enter to validate extra field name");
                owner.messageLabel.setForeground(Color.BLACK);
            }

            // enable continue button?
            owner.continueButton.setEnabled(fieldNameOkay);
        }
    }
}
