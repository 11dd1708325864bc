/*
 * Validates the editable field names before the names page can be left. Each name must pass
 * DatabaseHelper.isValidIdentifier and be unique, and the owner's isFormValid must also pass. On
 * success it rewires Continue to the precision page and clicks it, so the window advances at once.
 * On a name failure a red message stays and the action button is disabled.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class FieldNameCheckListener implements ActionListener {
	
	private MainWindow owner;
	
	protected FieldNameCheckListener(MainWindow owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {

        boolean allOK = true;
        
        int numberOfFields = owner.fieldNameFields.size();
        
        // allOK appears in both loop conditions, so checking stops at the first problem and only
        // one message is shown.
        for (int f = 0; (allOK && f < numberOfFields); ++f) {
            String fieldName = owner.fieldNameFields.get(f).getText();
            if (!DatabaseHelper.isValidIdentifier(fieldName)) {
                allOK = false;
                owner.messageLabel.setForeground(Color.RED);
                owner.messageLabel
                        .setText("Field names not valid, change them and press enter on a field name");
                break;
            }
            for (int g = 0; (allOK && g < numberOfFields); ++g) {
                // Names are compared with equals, so the check is case-sensitive: "Id" and "id"
                // both pass, while "id" entered twice fails once f and g point at the two copies.
                if (f != g
                        && owner.fieldNameFields.get(f).getText()
                                .equals(owner.fieldNameFields.get(g).getText())) {
                    allOK = false;
                    owner.messageLabel.setForeground(Color.RED);
                    owner.messageLabel
                            .setText("Two fields whith the same name, change one and press enter on a field name");
                }
            }
        }
        
		// isFormValid can still reject the page after the names pass. It leaves the message
		// label unchanged.
		if (!owner.isFormValid())
			allOK = false;
        
		// after checking field names go to the next step
        if (allOK) {
            owner.continueButton.removeActionListener(owner.continueListener);
            owner.continueListener = new ShowPrecisionPanelListener(owner);
            owner.continueButton.addActionListener(owner.continueListener);
            owner.continueButton.setEnabled(allOK);
            owner.continueButton.doClick();

            owner.messageLabel.setForeground(Color.BLACK);
            owner.messageLabel.setText("");

        }

        owner.getActionButton().setEnabled(allOK);

	}

}
