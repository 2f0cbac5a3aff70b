/*
 * Builds the form that edits one database connection profile and turns it back into a
 * DatabaseProfile. The constructor lays out label and field rows, fills them from the given
 * profile, and starts in host-and-port mode when JdbcUrls.parse can split the stored URL. Only
 * after that does it attach the listeners. In host-and-port mode every edit of host, port or
 * database rebuilds the URL field through fieldsChanged, guarded by the syncing flag. A dialect
 * change relabels the database field, may suggest a default port and rebuilds the driver list.
 * Callers check validateInput before toProfile, and may push a fresh driver list with
 * setInstalledDrivers.
 */
package net.ralsania.dataviewer.ui.database;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.datatable.manager.database.DatabaseProfile;
import net.ralsania.datatable.manager.database.InstalledJdbcDriver;

import org.jspecify.annotations.Nullable;

/**
 * The connection form, as a panel.
 *
 * <p>While "Host and port" is chosen, the host, port and database fields write the JDBC URL; otherwise
 * the URL is edited by hand.
 *
 * <p>Errors are not shown from here: {@link #validateInput()} returns them to the caller.
 */
public final class DatabaseProfilePanel extends JPanel {

   private static final long serialVersionUID = 1L;
   /** The combo entry meaning "use whichever is newest"; the profile then stores no driver id. */
   static final String NEWEST_DRIVER = "Newest installed driver";

   private final String id;
   private final JTextField nameField = new JTextField(28);
   private final JComboBox<String> dialectCombo;
   private final JRadioButton fieldsMode = new JRadioButton("Host and port");
   private final JRadioButton urlMode = new JRadioButton("JDBC URL");
   private final JTextField hostField = new JTextField(20);
   private final JTextField portField = new JTextField(6);
   private final JLabel databaseLabel = new JLabel();
   private final JTextField databaseField = new JTextField(20);
   private final JTextField urlField = new JTextField(36);
   private final JTextField userField = new JTextField(20);
   private final JTextArea propertiesArea = new JTextArea(4, 36);
   private final JCheckBox snapshotBox = new JCheckBox("Consistent snapshot (one pinned connection per open table)");
   private final JComboBox<Object> driverCombo = new JComboBox<>();
   private final JLabel driverNote = new JLabel();

   /**
    * Copy of the installed drivers, filtered by dialect in refreshDrivers; it is transient because
    * the panel is Serializable and the list is replaced whenever setInstalledDrivers runs.
    */
   private transient List<InstalledJdbcDriver> installed;
   /**
    * True while fieldsChanged writes the URL field, so a nested call returns at once instead of
    * rebuilding again.
    */
   private boolean syncing;
   /**
    * The default port last suggested, or -1 before any dialect or for one without a default;
    * dialectChanged uses it to tell a suggested port from a typed one.
    */
   private int lastDefaultPort = -1;

   /**
    * @param aDialects the engine names, for the dialect box.
    * @param aInstalled every driver installed right now.
    * @param aProfile the profile to edit, or {@code null} for a new one.
    */
   public DatabaseProfilePanel(List<String> aDialects, List<InstalledJdbcDriver> aInstalled,
         @Nullable DatabaseProfile aProfile) {
      super(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      // A new profile gets an empty id, which toProfile passes on unchanged.
      this.id = aProfile != null ? aProfile.id() : "";
      this.installed = List.copyOf(aInstalled);
      this.dialectCombo = new JComboBox<>(aDialects.toArray(new String[0]));

      ButtonGroup bg = new ButtonGroup();
      bg.add(fieldsMode);
      bg.add(urlMode);
      JPanel modes = new JPanel(new java.awt.BorderLayout(8, 0));
      modes.add(fieldsMode, java.awt.BorderLayout.WEST);
      modes.add(urlMode, java.awt.BorderLayout.CENTER);

      JPanel hostPort = new JPanel(new java.awt.BorderLayout(4, 0));
      hostPort.add(hostField, java.awt.BorderLayout.CENTER);
      hostPort.add(portField, java.awt.BorderLayout.EAST);

      propertiesArea.setToolTipText(
         "One key=value per line, e.g. allowPublicKeyRetrieval=true. Never a password: type it when connecting.");

      int row = 0;
      row = add(row, "Name:", nameField);
      row = add(row, "Database type:", dialectCombo);
      row = add(row, "Connect with:", modes);
      row = add(row, "Host / port:", hostPort);
      row = add(row, databaseLabel, databaseField);
      row = add(row, "JDBC URL:", urlField);
      row = add(row, "User:", userField);
      row = add(row, "Driver properties:", new JScrollPane(propertiesArea));
      row = add(row, "", snapshotBox);
      row = add(row, "JDBC driver:", driverCombo);
      add(row, "", driverNote);

      if (aProfile != null) {
         nameField.setText(aProfile.name());
         dialectCombo.setSelectedItem(aProfile.dialect());
         urlField.setText(aProfile.url());
         userField.setText(Objects.requireNonNullElse(aProfile.user(), ""));
         propertiesArea.setText(DriverProperties.format(aProfile.driverProperties()));
         snapshotBox.setSelected(aProfile.consistentSnapshot());
      }
      JdbcUrls.Parts parts = JdbcUrls.parse(dialect(), urlField.getText());
      if (aProfile != null && parts == null) {
         urlMode.setSelected(true);
      } else {
         // a new profile, or a URL the fields can represent, starts in host-and-port mode
         fieldsMode.setSelected(true);
         if (parts != null) {
            hostField.setText(parts.host());
            // A URL without a port gives -1, so the field is left blank and dialectChanged below
            // fills in the default.
            portField.setText(parts.port() > 0 ? Integer.toString(parts.port()) : "");
            databaseField.setText(parts.database());
         }
      }
      // Passes the stored driver id so refreshDrivers can re-select it. The listeners are not
      // attached yet, so the text set above raises no document events.
      dialectChanged(aProfile != null ? aProfile.driverId() : null);

      // A user's dialect change passes no id, so the driver choice falls back to the newest-driver
      // entry.
      dialectCombo.addActionListener(event -> dialectChanged(null));
      fieldsMode.addActionListener(event -> modeChanged());
      urlMode.addActionListener(event -> modeChanged());
      DocumentListener fieldsToUrl = new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent aE) {
            fieldsChanged();
         }

         @Override
         public void removeUpdate(DocumentEvent aE) {
            fieldsChanged();
         }

         @Override
         public void changedUpdate(DocumentEvent aE) {
            fieldsChanged();
         }
      };
      hostField.getDocument().addDocumentListener(fieldsToUrl);
      portField.getDocument().addDocumentListener(fieldsToUrl);
      databaseField.getDocument().addDocumentListener(fieldsToUrl);
      // Sets which fields are enabled for the chosen mode and, in host-and-port mode, writes the
      // URL from the fields.
      modeChanged();
   }

   private int add(int aRow, String aLabel, JComponent aField) {
      return add(aRow, new JLabel(aLabel), aField);
   }

   /**
    * Puts the label in column 0, anchored top-left, and the field in column 1, stretching
    * horizontally. It returns the next free row so the calls can be chained.
    */
   private int add(int aRow, JLabel aLabel, JComponent aField) {
      GridBagConstraints l = new GridBagConstraints();
      l.gridx = 0;
      l.gridy = aRow;
      l.anchor = GridBagConstraints.NORTHWEST;
      l.insets = new Insets(4, 0, 4, 8);
      add(aLabel, l);
      GridBagConstraints f = new GridBagConstraints();
      f.gridx = 1;
      f.gridy = aRow;
      f.weightx = 1;
      f.fill = GridBagConstraints.HORIZONTAL;
      f.insets = new Insets(4, 0, 4, 0);
      add(aField, f);
      return aRow + 1;
   }

   /**
    * Gives an empty string when nothing is selected; validateInput reports that case, and the
    * JdbcUrls switches fall to their defaults.
    */
   private String dialect() {
      Object d = dialectCombo.getSelectedItem();
      return d == null ? "" : d.toString();
   }

   private void dialectChanged(@Nullable String aDriverId) {
      String d = dialect();
      databaseLabel.setText(JdbcUrls.databaseLabel(d) + ":");
      // The snapshot option is offered only for mysql and mariadb. It is unchecked for other
      // dialects, so switching away does not leave a hidden selection.
      boolean mysql = JdbcUrls.MYSQL.equals(d) || JdbcUrls.MARIADB.equals(d);
      snapshotBox.setEnabled(mysql);
      if (!mysql) {
         snapshotBox.setSelected(false);
      }
      // the port is advice, not a lock: a number the user typed is left alone
      int p = JdbcUrls.defaultPort(d);
      // Example: switching mysql to postgresql while the port reads 3306, the last suggestion,
      // replaces it with 5432. A typed 3307 stays. A dialect without a default keeps the port and
      // resets lastDefaultPort to -1.
      if (p > 0 && (portField.getText().isBlank() || port() == lastDefaultPort)) {
         portField.setText(Integer.toString(p));
      }
      lastDefaultPort = p;
      refreshDrivers(aDriverId);
      fieldsChanged();
   }

   private void modeChanged() {
      boolean fields = fieldsMode.isSelected();
      hostField.setEnabled(fields);
      portField.setEnabled(fields);
      databaseField.setEnabled(fields);
      // The URL field is made read-only rather than disabled; in host-and-port mode its text comes
      // only from fieldsChanged.
      urlField.setEditable(!fields);
      fieldsChanged();
   }

   private void fieldsChanged() {
      // In URL mode the typed URL is kept as it is.
      if (!fieldsMode.isSelected() || syncing) {
         return;
      }
      syncing = true;
      try {
         String url = JdbcUrls.build(dialect(),
            new JdbcUrls.Parts(hostField.getText(), port(), databaseField.getText()));
         // build gives null when the host is blank or the dialect has no URL shape. The URL is
         // then cleared, and validateInput asks for the host.
         urlField.setText(url == null ? "" : url);
      } finally {
         syncing = false;
      }
   }

   /**
    * Gives -1 for a blank or non-numeric port, and JdbcUrls.build then uses the dialect default;
    * for example, abc with oracle gives port 1521.
    */
   private int port() {
      try {
         return Integer.parseInt(portField.getText().strip());
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   /** Replaces the installed drivers and refreshes the driver choice, keeping the selected driver. */
   public void setInstalledDrivers(List<InstalledJdbcDriver> aInstalled) {
      // The selection is read before the list is replaced. When the newest-driver entry is
      // selected it yields a null id, so that entry is selected again.
      Object sel = driverCombo.getSelectedItem();
      installed = List.copyOf(aInstalled);
      refreshDrivers(sel instanceof DriverItem d ? d.driver().id() : null);
   }

   private void refreshDrivers(@Nullable String aSelectId) {
      String d = dialect();
      List<Object> items = new ArrayList<>();
      items.add(NEWEST_DRIVER);
      Object select = NEWEST_DRIVER;
      // Drivers are matched by dialect ignoring case. If no listed driver has the requested id,
      // the newest-driver entry stays selected.
      for (InstalledJdbcDriver drv : installed) {
         if (drv.dialect().equalsIgnoreCase(d)) {
            items.add(new DriverItem(drv));
            if (drv.id().equals(aSelectId)) {
               select = items.getLast();
            }
         }
      }
      driverCombo.setModel(new DefaultComboBoxModel<>(items.toArray()));
      driverCombo.setSelectedItem(select);
      // One item means only the newest-driver entry, so no driver is installed for this dialect.
      boolean none = items.size() == 1;
      driverNote.setText(none
         ? "No driver is installed for " + d.toUpperCase(Locale.ROOT) + "; Connect offers to install one."
         : " ");
   }

   /** The first thing to fix, or {@code null} when the form can be accepted. */
   public @Nullable String validateInput() {
      // Checks run in form order, and the first failure is returned.
      if (nameField.getText().isBlank()) {
         return "Enter a name for the connection.";
      }
      if (dialect().isEmpty()) {
         return "Choose the database type.";
      }
      if (urlField.getText().isBlank()) {
         // In host-and-port mode a blank URL means build found no host, so the message asks for
         // the host.
         return fieldsMode.isSelected() ? "Enter the host." : "Enter the JDBC URL.";
      }
      if (!urlField.getText().strip().toLowerCase(Locale.ROOT).startsWith("jdbc:")) {
         return "A JDBC URL starts with \"jdbc:\".";
      }
      try {
         // Parsed only for its exceptions. The message names the line, for example a password=x
         // line is refused as a secret.
         DriverProperties.parse(propertiesArea.getText());
      } catch (IllegalArgumentException ex) {
         return ex.getMessage();
      }
      return null;
   }

   /** The profile the form holds. Only valid when {@link #validateInput()} is {@code null}. */
   public DatabaseProfile toProfile() {
      // Parses again and would throw on text that validateInput rejects.
      Map<String, String> props = DriverProperties.parse(propertiesArea.getText());
      String user = userField.getText().strip();
      Object drv = driverCombo.getSelectedItem();
      // A blank user becomes null, the newest-driver entry becomes a null driver id, and the
      // snapshot is saved only while its box is enabled.
      return new DatabaseProfile(id, nameField.getText().strip(), dialect(), urlField.getText().strip(),
         user.isEmpty() ? null : user, props,
         drv instanceof DriverItem di ? di.driver().id() : null,
         snapshotBox.isEnabled() && snapshotBox.isSelected());
   }

   /** Whether the driver choice holds more than "newest installed". */
   public boolean hasDriver() {
      // Item 0 is always the newest-driver entry, so any further item is a real driver.
      return driverCombo.getItemCount() > 1;
   }

   /**
    * Wraps a driver so the combo box shows its toString, such as mysql followed by the version,
    * plus (from file) when it did not come from the catalogue.
    */
   private record DriverItem(InstalledJdbcDriver driver) {

      @Override
      public String toString() {
         return driver.dialect() + " " + driver.version()
            + (driver.fromCatalogue() ? "" : " (from file)");
      }
   }
}
