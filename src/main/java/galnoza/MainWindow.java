package galnoza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Main window of the import wizard. Each page rebuilds the upper and the lower panel of the same
 * window: start page (first line to read), fields page (title choice and one row per field),
 * then the pages that the listeners build, up to the name page and the scheduler window. The
 * menu opens the entities group screens, and their Back returns to the page shown before.
 */
public final class MainWindow {
    /**
     * The EtlTool being edited
     */
    static EtlTool etlTool;

    JFrame window;
    JPanel contentPane;
    JPanel topPanel;
    GridLayout topLayout;
    JPanel bottomPanel;
    GridLayout bottomLayout;
    Font font = new Font("Tahoma", Font.BOLD, 11);
    JLabel messageLabel;
    JLabel infoLabel;

    JButton backButton;
    ActionListener backListener;
    JButton continueButton;
    ActionListener continueListener;

    /* Start and fields pages */
    JTextField firstLineField;
    JComboBox<String> titleCombo;
    List<JTextField> fieldNameFields = new ArrayList<>();
    List<JComboBox<String>> usageCombos = new ArrayList<>();
    List<JComboBox<String>> operatorCombos = new ArrayList<>();
    List<JTextField> operandFields = new ArrayList<>();
    List<JComboBox<String>> typeCombos = new ArrayList<>();
    JTextField extraFieldNameField;

    /* Date format page, precision dialog, options, script creation and name pages */
    JComboBox<String> dateFormatCombo;
    JDialog precisionDialog;
    JPanel precisionPanel;
    GridLayout precisionPanelLayout;
    JPanel buttonPanel;
    GridLayout buttonPanelLayout;
    JComboBox<String> precisionCombo;
    JButton setPrecisionButton;
    ActionListener setPrecisionListener;
    JLabel afterPrecisionLabel;
    JComboBox<String> uniqueCombo;
    JTextField everyXLinesField;
    JTextField batchLinesField;
    JTextField tableNameField;
    JComboBox<String> modeCombo;
    JTextField nameField;
    JTextField urlField;
    JTextField userField;
    JTextField passwordField;
    JFrame scheduleFrame;
    JComboBox<String> scheduleCombo;

    /* Entities group screens */
    JTextField groupNameField;
    Object[][] entityGroups;
    String entityName;

    /**
     * false when the first line holds the titles: the names are then not typed
     */
    private boolean titleFieldsEnabled = true;
    /**
     * true once the date format page is passed: Continue then checks the names
     */
    private boolean dateFormatChosen;
    /**
     * Lays out the view that refreshView shows again: the fields page or a group screen
     */
    private Runnable view = this::showFieldsPage;
    /**
     * Puts back the wizard page shown before a group screen, null while none is open
     */
    private Runnable wizardPage;

    /**
     * Builds the window on the start page.
     *
     * @param tool the EtlTool to set up
     * @param file the datasource file chosen
     */
    public MainWindow(EtlTool tool, File file) {
        etlTool = tool;
        tool.lastFileRead = file.getName();
        tool.etltoolDirectory = file.getParent();

        window = new JFrame();
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setSize(1200, 600);
        window.setLocationRelativeTo(null);
        topLayout = new GridLayout();
        topPanel = new JPanel(topLayout);
        bottomLayout = new GridLayout();
        bottomPanel = new JPanel(bottomLayout);
        contentPane = new JPanel(new BorderLayout());
        // Rows keep their own height at the top of the page
        JPanel page = new JPanel(new BorderLayout());
        page.add(topPanel, BorderLayout.NORTH);
        contentPane.add(new JScrollPane(page), BorderLayout.CENTER);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);
        messageLabel = new JLabel("");
        infoLabel = new JLabel("");
        backButton = button("Back");
        continueButton = button("Continue");
        firstLineField = new JTextField("0");
        firstLineField.addActionListener(new FirstLineListener(this));
        urlField = databaseField(new JTextField(""), value -> etlTool.databaseUrl = value);
        userField = databaseField(new JTextField(""), value -> etlTool.databaseUser = value);
        passwordField = databaseField(new JPasswordField(""), value -> etlTool.databasePassword = value);
        extraFieldNameField = new JTextField("");
        extraFieldNameField.addActionListener(new ExtraFieldNameListener(this));

        precisionDialog = new JDialog(window, "Float precision");
        precisionPanelLayout = new GridLayout();
        precisionPanel = new JPanel(precisionPanelLayout);
        buttonPanelLayout = new GridLayout();
        buttonPanel = new JPanel(buttonPanelLayout);
        JPanel dialogPane = new JPanel(new BorderLayout());
        dialogPane.add(precisionPanel, BorderLayout.CENTER);
        dialogPane.add(buttonPanel, BorderLayout.SOUTH);
        precisionDialog.setContentPane(dialogPane);
        precisionDialog.setSize(700, 110);
        precisionDialog.setLocationRelativeTo(window);
        setPrecisionButton = new JButton("Set precision");
        afterPrecisionLabel = new JLabel("");

        JMenu groups = new JMenu("Entities groups");
        addScreen(groups, "Create an entities group", new CreateGroupScreenAction(this));
        addScreen(groups, "Add/Remove entity to/from entities group", new AddRemoveScreenAction(this));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(groups);
        window.setJMenuBar(menuBar);

        showStartPage();
    }

    private JButton button(String text) {
        JButton result = new JButton(text);
        result.setFont(font);
        result.setForeground(Color.BLUE);
        return result;
    }

    /**
     * A database field of the name page: the tool takes its text as it is typed, so that the
     * check of the name connects with it.
     */
    private static JTextField databaseField(JTextField field, Consumer<String> store) {
        field.setPreferredSize(new Dimension(125, 20));
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                changedUpdate(event);
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                changedUpdate(event);
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                store.accept("".equals(field.getText()) ? null : field.getText());
            }
        });
        return field;
    }

    private JLabel label(String text) {
        JLabel result = new JLabel(text);
        result.setFont(font);
        result.setForeground(Color.BLACK);
        return result;
    }

    /**
     * Puts the button in the lower panel with listener as its only action.
     */
    private ActionListener attach(JButton target, ActionListener current, ActionListener listener) {
        target.removeActionListener(current);
        target.addActionListener(listener);
        target.setEnabled(true);
        bottomPanel.add(target);
        return listener;
    }

    private void setGrid(JPanel panel, GridLayout layout, int rows, int columns) {
        panel.removeAll();
        layout.setRows(rows);
        layout.setColumns(columns);
        panel.setLayout(layout);
    }

    /**
     * Shows the window with the panels as they are now.
     */
    void showPage() {
        window.setContentPane(contentPane);
        window.revalidate();
        window.repaint();
        window.setVisible(true);
    }

    /**
     * Start page: the first line to read. The rows of a former reading are dropped, so that Start
     * reads the fields again.
     */
    private void showStartPage() {
        window.setTitle("EtlTool " + etlTool.lastFileRead);
        etlTool.setLineSkipped(false);
        fieldNameFields.clear();
        usageCombos.clear();
        operatorCombos.clear();
        operandFields.clear();
        typeCombos.clear();
        titleFieldsEnabled = true;
        dateFormatChosen = false;
        titleCombo = new JComboBox<String>(new String[] {"yes", "no"});
        titleCombo.setSelectedIndex(-1);
        titleCombo.addActionListener(new TitleUsageListener(this));

        setGrid(topPanel, topLayout, 1, 2);
        topPanel.add(label("First line to read:"));
        topPanel.add(firstLineField);
        setGrid(bottomPanel, bottomLayout, 1, 3);
        messageLabel.setText("");
        bottomPanel.add(messageLabel);
        bottomPanel.add(new JLabel(""));
        continueButton.setText("Start");
        continueListener = attach(continueButton, continueListener, new StartRunListener(this));
        showPage();
    }

    /**
     * Makes one row of controls for each field of the tool.
     */
    private void makeRows() {
        fieldNameFields.clear();
        usageCombos.clear();
        operatorCombos.clear();
        operandFields.clear();
        typeCombos.clear();
        for (int i = 0; i < etlTool.fields.size(); i++) {
            FieldDefinition field = etlTool.fields.get(i);
            JTextField name = new JTextField(field.name);
            name.setEnabled(titleFieldsEnabled);
            fieldNameFields.add(name);
            JComboBox<String> use = new JComboBox<String>(new String[] {"yes", "no", "entity", "date"});
            use.setSelectedItem(field.use);
            usageCombos.add(use);
            JComboBox<String> operator = new JComboBox<String>(getFieldOptions(i));
            operator.setSelectedItem(field.operator);
            operatorCombos.add(operator);
            operandFields.add(new JTextField(field.operand));
            JComboBox<String> type = new JComboBox<String>(new String[] {"text", "date", "numeric"});
            type.setSelectedItem(field.type);
            typeCombos.add(type);
            use.addActionListener(new FieldRowListener(this, i));
            use.addActionListener(new ComboSyncListener(this, i));
            type.addActionListener(new ComboSyncListener(this, i));
        }
    }

    /**
     * Fields page: the title choice, one row per field and the extra field row. Before the date
     * format is chosen Continue goes to the date format page, after it Continue and Enter on a
     * name check the names.
     */
    private void showFieldsPage() {
        String[] headers = {"Name", "Value read", "Use", "Operator", "Operand", "Type", "Part formula"};
        int size = fieldNameFields.size();
        window.setTitle("Fields of EtlTool");
        setGrid(topPanel, topLayout, size + 3, headers.length);
        topPanel.add(label("First line holds the titles:"));
        topPanel.add(titleCombo);
        for (int c = 2; c < headers.length; c++) {
            topPanel.add(new JLabel(""));
        }
        for (String header : headers) {
            topPanel.add(label(header));
        }
        for (int i = 0; i < size; i++) {
            topPanel.add(fieldNameFields.get(i));
            topPanel.add(new JLabel(etlTool.fields.get(i).value));
            topPanel.add(usageCombos.get(i));
            topPanel.add(operatorCombos.get(i));
            topPanel.add(operandFields.get(i));
            topPanel.add(typeCombos.get(i));
            JButton preview = button("Preview");
            preview.addActionListener(new PartFormulaPreviewListener(this, i));
            // The preview parses dates with the EtlTool date format
            preview.setEnabled(etlTool.etltoolDateFormat != null);
            topPanel.add(preview);
        }
        topPanel.add(label("Extra field name:"));
        topPanel.add(extraFieldNameField);
        JButton addButton = button("Add field");
        addButton.addActionListener(new AddFieldRowListener(this));
        topPanel.add(addButton);
        for (int c = 3; c < headers.length; c++) {
            topPanel.add(new JLabel(""));
        }

        ActionListener next = dateFormatChosen ? new FieldNameCheckListener(this) : new DateFormatListener(this);
        for (JTextField name : fieldNameFields) {
            for (ActionListener former : name.getActionListeners()) {
                name.removeActionListener(former);
            }
            if (dateFormatChosen) {
                name.addActionListener(next);
            }
        }
        setGrid(bottomPanel, bottomLayout, 1, 4);
        backListener = attach(backButton, backListener, event -> showStartPage());
        bottomPanel.add(messageLabel);
        infoLabel.setText("After setting fields:");
        bottomPanel.add(infoLabel);
        continueButton.setText("Continue");
        continueListener = attach(continueButton, continueListener, next);
        continueButton.setEnabled(isFormValid());
        showPage();
    }

    /**
     * Shows the fields page again, or the group screen that is open.
     */
    void refreshView() {
        view.run();
    }

    /**
     * Shows the fields of the tool, making their rows when there are none yet.
     */
    void refreshFieldState() {
        if (fieldNameFields.isEmpty()) {
            makeRows();
        }
        refreshView();
    }

    /**
     * Makes the rows again from the fields of the tool and shows them.
     */
    void showDetails() {
        makeRows();
        refreshView();
    }

    /**
     * The name fields are typed only when the first line does not hold the titles.
     */
    void setTitleFieldsEnabled(boolean enabled) {
        titleFieldsEnabled = enabled;
        for (JTextField name : fieldNameFields) {
            name.setEnabled(enabled);
        }
    }

    /**
     * Enables or disables the controls of the fields page.
     */
    void setControlsEnabled(boolean enabled) {
        for (JTextField name : fieldNameFields) {
            name.setEnabled(enabled && titleFieldsEnabled);
        }
        List<Component> controls = new ArrayList<>(usageCombos);
        controls.addAll(operatorCombos);
        controls.addAll(operandFields);
        controls.addAll(typeCombos);
        controls.add(titleCombo);
        controls.add(extraFieldNameField);
        for (Component control : controls) {
            control.setEnabled(enabled);
        }
    }

    /**
     * Operators offered to a row for its use. A date row starts at index 1, "none", as
     * detectDateFields leaves it; an extra field is a part formula.
     */
    String[] getFieldOptions(int index) {
        if ("extra".equals(etlTool.fields.get(index).mode)) {
            return new String[] {"part"};
        }
        switch (String.valueOf(usageCombos.get(index).getSelectedItem())) {
            case "no":
                return new String[] {"none"};
            case "entity":
                return new String[] {"none", "like", "unlike", "part"};
            case "date":
                return new String[] {"part", "none", "gt", "geq", "lt", "leq"};
            default:
                return new String[] {"none", "like", "unlike", "part", "plus", "minus", "divide", "multiply"};
        }
    }

    /**
     * The table of the import needs one entity and one date a line.
     */
    boolean isFormValid() {
        int entities = 0;
        int dates = 0;
        for (JComboBox<String> use : usageCombos) {
            entities += "entity".equals(use.getSelectedItem()) ? 1 : 0;
            dates += "date".equals(use.getSelectedItem()) ? 1 : 0;
        }
        return entities == 1 && dates == 1;
    }

    /**
     * @return the button that goes on from the page shown
     */
    JButton getActionButton() {
        return continueButton;
    }

    /**
     * Keeps the float precision chosen and hides its dialog.
     */
    void closeDialog() {
        etlTool.floatPrecision = precisionCombo.getSelectedItem().toString();
        precisionDialog.setVisible(false);
    }

    /**
     * Back on the fields page, where Continue now checks the names.
     */
    void continueAfterDateFormat() {
        dateFormatChosen = true;
        refreshView();
    }

    private void addScreen(JMenu menu, String text, ActionListener screen) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(event -> openScreen(screen, event));
        menu.add(item);
    }

    /**
     * Opens a group screen, keeping the wizard page to come back to.
     */
    private void openScreen(ActionListener screen, ActionEvent event) {
        if (wizardPage == null) {
            Component[] top = topPanel.getComponents();
            Component[] bottom = bottomPanel.getComponents();
            int[] grid = {topLayout.getRows(), topLayout.getColumns(), bottomLayout.getRows(), bottomLayout.getColumns()};
            String title = window.getTitle();
            Dimension size = window.getSize();
            ActionListener back = backListener;
            Runnable wizardView = view;
            wizardPage = () -> {
                setGrid(topPanel, topLayout, grid[0], grid[1]);
                for (Component component : top) {
                    topPanel.add(component);
                }
                setGrid(bottomPanel, bottomLayout, grid[2], grid[3]);
                for (Component component : bottom) {
                    bottomPanel.add(component);
                }
                window.setTitle(title);
                window.setResizable(true);
                window.setSize(size);
                backListener = back;
                view = wizardView;
            };
        }
        view = () -> screen.actionPerformed(event);
        view.run();
    }

    /**
     * Returns from a group screen to the wizard page shown before.
     */
    void goBack() {
        if (wizardPage != null) {
            wizardPage.run();
            wizardPage = null;
            showPage();
        }
    }

    /**
     * Shows the group creation screen again, with the groups as they are now.
     */
    void reloadGroups() {
        new CreateGroupScreenAction(this).actionPerformed(null);
    }

    /**
     * Sets the width of the tick column of a group table.
     */
    static void configureTable(JTable table) {
        table.getColumnModel().getColumn(1).setMaxWidth(80);
        table.getTableHeader().setReorderingAllowed(false);
    }

    /**
     * A list of the values of a column in a range, as DatabaseHelper.selectSortedRange returns them.
     */
    static Component createGroupList(String table, String column, String range, String sort, Connection cn) {
        DefaultListModel<String> values = new DefaultListModel<>();
        ResultSet rs = DatabaseHelper.selectSortedRange(table, column, range, sort, cn);
        if (rs != null) {
            try {
                while (rs.next()) {
                    values.addElement(rs.getString(1));
                }
                DatabaseHelper.closeStatement(rs.getStatement());
            } catch (SQLException e) {
                EtlRun.logAtLevel(0, e.getMessage());
            }
            DatabaseHelper.closeResultSet(rs);
        }
        return new JScrollPane(new JList<String>(values));
    }
}
