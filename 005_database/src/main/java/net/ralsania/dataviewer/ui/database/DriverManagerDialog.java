package net.ralsania.dataviewer.ui.database;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import net.ralsania.datatable.manager.database.InstalledJdbcDriver;
import net.ralsania.datatable.manager.database.JdbcDriverEntry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.dictionary.DictionaryLicenceDialog;

import org.jspecify.annotations.Nullable;

/**
 * Parts of the driver dialog: the choices it hands back, the install-from-files prompt, the licence
 * acknowledgement and the table models for the catalogue and the installed drivers.
 */
public final class DriverManagerDialog {

   public static final String NOTES =
      "No JDBC driver is shipped with the data browser. A driver from the list is downloaded from Maven Central "
         + "under its own licence, and every jar is checked against its pinned SHA-256 before it is stored in your "
         + "profile folder. Install from Files serves offline sites, your own driver build or a security update.\n\n"
         + "Removing a driver takes effect after a restart: a driver that was used in this session stays loaded "
         + "(Windows keeps its jar locked).";

   /** What the dialog handed back to do. */
   public sealed interface Choice permits Install, InstallFromFiles, Remove {}

   /** Install {@code entry} from the catalogue. */
   public record Install(JdbcDriverEntry entry) implements Choice {}

   /** Install the driver for {@code dialect} from jars the user picked themselves. */
   public record InstallFromFiles(String dialect, List<Path> jars) implements Choice {

      public InstallFromFiles {
         // Copied so the choice cannot change after the dialog hands it back.
         jars = List.copyOf(jars);
      }
   }

   /** Remove {@code driver}. */
   public record Remove(InstalledJdbcDriver driver) implements Choice {}

   private DriverManagerDialog() {
      // static only
   }

   /**
    * Asks for the dialect a driver serves, then lets the user pick its jar files.
    *
    * @return the choice, or {@code null} when nothing was picked.
    */
   static @Nullable InstallFromFiles askFiles(Component aParent, List<String> aDialects,
         @Nullable String aPreferred) {
      JComboBox<String> dialect = new JComboBox<>(aDialects.toArray(new String[0]));
      if (aPreferred != null) {
         dialect.setSelectedItem(aPreferred);
      }
      int ok = JOptionPane.showConfirmDialog(aParent,
         new Object[]{"The database the driver serves:", dialect},
         "Install Driver from Files", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      // A null selection means the dialect list was empty, so there is nothing to install for.
      if (ok != JOptionPane.OK_OPTION || dialect.getSelectedItem() == null) {
         return null;
      }
      JFileChooser fc = new JFileChooser();
      fc.setMultiSelectionEnabled(true);
      fc.setFileFilter(new FileNameExtensionFilter("JAR files", "jar"));
      fc.setDialogTitle("The driver's jar files");
      if (fc.showOpenDialog(aParent) != JFileChooser.APPROVE_OPTION) {
         return null;
      }
      List<Path> jars = new ArrayList<>();
      for (File f : fc.getSelectedFiles()) {
         jars.add(f.toPath());
      }
      // A chooser approved with no files selected counts as nothing picked.
      return jars.isEmpty() ? null : new InstallFromFiles(dialect.getSelectedItem().toString(), jars);
   }

   /**
    * Asks the user to accept a driver's licence with the dictionaries' licence dialog.
    *
    * @param aNotice the licence notice to show, or blank for a one-line summary.
    * @return whether the user accepted.
    */
   public static boolean acknowledgeLicence(@Nullable Component aParent, JdbcDriverEntry aEntry, String aNotice) {
      // An empty catalogue notice still shows a licence line built from the entry's name, licence
      // name and URL.
      String text = aNotice.isBlank()
         ? aEntry.displayName() + " is published under " + aEntry.licenceName()
         + " (" + aEntry.licenceUrl() + ")."
         : aNotice;
      return DictionaryLicenceDialog.acknowledge(aParent,
         aEntry.displayName() + " " + aEntry.version() + " \u2014 " + aEntry.licenceName(), text);
   }

   /** The catalogue, flattened for the table. */
   static final class CatalogueModel extends AbstractTableModel {

      private static final long serialVersionUID = 1L;
      private static final String[] COLUMNS = {"Database", "Driver", "Version", "Licence", "Download", "Installed"};

      private final transient List<JdbcDriverEntry> entries;
      private final transient List<InstalledJdbcDriver> installed;

      CatalogueModel(List<JdbcDriverEntry> aEntries, List<InstalledJdbcDriver> aInstalled) {
         this.entries = List.copyOf(aEntries);
         this.installed = List.copyOf(aInstalled);
      }

      @Override
      public int getRowCount() {
         return entries.size();
      }

      @Override
      public int getColumnCount() {
         return COLUMNS.length;
      }

      @Override
      public String getColumnName(int aColumn) {
         return COLUMNS[aColumn];
      }

      @Override
      public Object getValueAt(int aRow, int aColumn) {
         JdbcDriverEntry e = entries.get(aRow);
         return switch (aColumn) {
            case 0 -> e.dialect().toUpperCase(Locale.ROOT);
            case 1 -> e.displayName();
            case 2 -> e.version();
            case 3 -> e.licenceName();
            case 4 -> ToolTipBuilder.buildSizeString(e.sizeBytes(), false);
            // The last column marks a catalogue row installed when an installed driver has the
            // same dialect, ignoring case, and exactly the same version.
            default -> installed.stream().anyMatch(i -> i.dialect().equalsIgnoreCase(e.dialect())
               && i.version().equals(e.version())) ? "yes" : "";
         };
      }
   }

   /** The installed drivers, for the table. */
   static final class InstalledModel extends AbstractTableModel {

      private static final long serialVersionUID = 1L;
      private static final String[] COLUMNS = {"Database", "Version", "Driver class", "Source", "Folder"};

      private final transient List<InstalledJdbcDriver> installed;

      InstalledModel(List<InstalledJdbcDriver> aInstalled) {
         this.installed = List.copyOf(aInstalled);
      }

      @Override
      public int getRowCount() {
         return installed.size();
      }

      @Override
      public int getColumnCount() {
         return COLUMNS.length;
      }

      @Override
      public String getColumnName(int aColumn) {
         return COLUMNS[aColumn];
      }

      @Override
      public Object getValueAt(int aRow, int aColumn) {
         InstalledJdbcDriver d = installed.get(aRow);
         return switch (aColumn) {
            case 0 -> d.dialect().toUpperCase(Locale.ROOT);
            case 1 -> d.version();
            case 2 -> d.driverClass();
            // Catalogue drivers were checked against a pinned SHA-256; drivers from files were
            // not, hence the two labels.
            case 3 -> d.fromCatalogue() ? "catalogue (SHA-256 verified)" : "from files";
            default -> d.directory().toString();
         };
      }
   }
}
