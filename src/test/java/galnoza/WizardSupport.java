package galnoza;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens the wizard as EtlRun does, answering the file chooser from the event thread, on a data
 * folder of a CSV file.
 */
abstract class WizardSupport extends EtlTestSupport {
    MainWindow wizard;

    String database() {
        return POSTGRES;
    }

    @BeforeEach
    void openWizard() throws Exception {
        resetDatabase(database());
        write("data.csv", "name;day;qty", "alpha;01/02/2024;3", "beta;02/02/2024;4");
        Field instance = EtlTool.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Timer answer = new Timer(100, event -> {
            for (Window window : Window.getWindows()) {
                for (JFileChooser chooser : window.isShowing() ? find(window, JFileChooser.class) : List.<JFileChooser>of()) {
                    try {
                        chooser.setSelectedFile(dir.resolve("data.csv").toFile());
                        chooser.approveSelection();
                    } catch (RuntimeException notReadyYet) {
                        // the next tick tries again
                    }
                }
            }
        });
        answer.start();
        EtlRun.main(new String[0]);
        answer.stop();
        Field window = EtlTool.class.getDeclaredField("mainWindow");
        window.setAccessible(true);
        wizard = (MainWindow) window.get(instance.get(null));
    }

    @AfterEach
    void closeWindows() throws Exception {
        on(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Runs on the event thread and waits for it.
     */
    static void on(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static <T> T get(Callable<T> value) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        on(() -> {
            try {
                result.set(value.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    /**
     * Types a text and presses Enter.
     */
    static void enter(JTextField field, String text) throws Exception {
        on(() -> {
            field.setText(text);
            field.postActionEvent();
        });
    }

    static void select(JComboBox<String> combo, Object item) throws Exception {
        on(() -> combo.setSelectedItem(item));
    }

    static void click(JButton button) throws Exception {
        on(button::doClick);
    }

    /**
     * The button of the window shown with this text.
     */
    JButton button(String text) throws Exception {
        return get(() -> find(wizard.window, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get());
    }

    String message() throws Exception {
        return get(wizard.messageLabel::getText);
    }

    /**
     * Types the database url, user and password on the name page.
     */
    void typeDatabase() throws Exception {
        on(() -> {
            wizard.urlField.setText(database());
            wizard.userField.setText(user(database()));
            wizard.passwordField.setText(user(database()));
        });
    }

    /**
     * Start page, then the fields page with the first line as titles.
     */
    void toFieldsPage() throws Exception {
        click(wizard.continueButton);
        select(wizard.titleCombo, "yes");
    }

    /**
     * From the fields page through the date format page to the float precision dialog.
     */
    void toPrecisionDialog() throws Exception {
        click(wizard.continueButton);
        click(wizard.continueButton);
        click(wizard.continueButton);
    }

    /**
     * Texts of the labels of a modal dialog that a click opens, which is then closed.
     */
    static List<String> dialogLabels(JButton opener) throws Exception {
        SwingUtilities.invokeLater(opener::doClick);
        for (int tries = 0; tries < 100; tries++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal()) {
                    List<String> texts = new ArrayList<>();
                    on(() -> {
                        find(window, JLabel.class).forEach(label -> texts.add(label.getText()));
                        window.dispose();
                    });
                    return texts;
                }
            }
        }
        throw new AssertionError("no dialog");
    }
}
