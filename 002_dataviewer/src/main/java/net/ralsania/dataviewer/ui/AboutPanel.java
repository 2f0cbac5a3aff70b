package net.ralsania.dataviewer.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serial;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import lombok.Generated;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.license.LicenseStatusPanel;
import net.ralsania.dataviewer.licenses.LicenseInfo;
import net.ralsania.dataviewer.licenses.LicenseReader;
import net.ralsania.dataviewer.ui.support.SystemBrowser;

import org.jspecify.annotations.Nullable;

/**
 * Shows information about this build and the licenses of the bundled libraries.
 */

public final class AboutPanel extends JPanel {

  @Generated
  private static final System.Logger LOGGER = System.getLogger(AboutPanel.class.getName());

  @Serial
  private static final long serialVersionUID = 5074275527627554271L;

  /**
   * Whether {@code aGroupId:aArtifactId} is one of *our* artifacts and so must be left out of
   * the third-party license table.
   *
   * <p>The in-house group ({@code net.ralsania}) is excluded wholesale, except for its
   * {@code ralsania-oss-*} artifacts, which are listed in the table.
   */
  static boolean isInHouse(@Nullable final String aGroupId, @Nullable final String aArtifactId) {
    return "net.ralsania".equals(aGroupId) && (aArtifactId == null || !aArtifactId.startsWith("ralsania-oss-"));
  }

  public AboutPanel() {
    setLayout(new BorderLayout());
    var ir = IconRegistry.getInstance();
    var ico = ir.getIconForName("/net/ralsania/dataviewer/ui/about.svg", 600); // try for a 600px icon.
    var icoPnl = new IconPanel(ico);
    var textPane = new JTextPane();
    textPane.setEditable(false);
    // keyboard scroll (Home/End, Page Up/Down) when focused; still not editable.
    textPane.setFocusable(true);
    textPane.addHyperlinkListener(this::hyperlinkUpdate);
    textPane.setContentType("text/html");
    var text = generateAboutText();
    textPane.setText(text);
    var scp = new JScrollPane(textPane);
    // match the height of the scroll pane to the icon panel.
    scp.setPreferredSize(new Dimension(600, icoPnl.getHeight()));
    // we are ready to layout
    add(icoPnl, BorderLayout.WEST);
    add(scp, BorderLayout.CENTER);
    add(new LicenseStatusPanel(), BorderLayout.SOUTH);
    textPane.setCaretPosition(0); // scroll to start
  }

  private String generateAboutText() {
    var sb = new HtmlBuilder().openTag("html");
    var rb = ResourceBundle.getBundle("version");
    sb.h1("About Ralsania Clinical Data Browser")
      .openTag("p")
      .info("Version", rb.getString("version"))
      .info("Build", rb.getString("gitCommitCount"))
      .info("Hash", rb.getString("gitCommitHashShort"))
      .info("Timestamp", rb.getString("buildTimestamp"))
      .closeTag("p")
      .b("Contact: ")
      .a("mailto:info@contact.example", "info@contact.example");
    sb.h2("Licenses of Libraries");
    // This will show the licenses of the modules, read by a custom mechanism.
    try {
      var licenses = LicenseReader.readLicenses();
      sb.openTag("table", "border=1");
      sb.tr().td("GroupID").td("Artefact").td("License").endTr();
      for (final LicenseInfo li : licenses) {
        // our own in-house artifacts aren't supposed to show up here.
        if (isInHouse(li.getGroupId(), li.getArtifactId())) {
          continue;
        }
        sb.tr().td(li.getGroupId()).td(li.getArtifactId());
        // the license URL may be empty; then only the name is shown.
        final var url = li.getLicenseUrl();
        if (CDT.isBlankOrNull(url)) {
          sb.td(li.getLicenseName());
        } else {
          sb.openTag("td").a(url, li.getLicenseName()).closeTag("td");
        }
        sb.endTr();
      }
      sb.endTable();
    } catch (final Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
    }
    return sb.closeTag("html").toString();
  }

  /**
   * Opens an activated link in the system browser.
   *
   * @param aE a {@link javax.swing.event.HyperlinkEvent} object.
   */
  public void hyperlinkUpdate(final javax.swing.event.HyperlinkEvent aE) {
    if (aE.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
      return;
    }
    final URI uri;
    try {
      uri = aE.getURL().toURI();
      SystemBrowser.browseOrShow(
          uri,
          "Open the link",
          "The address could not be opened. Open it by hand");
    } catch (final Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
    }
  }

  /**
   * Draws an {@link Icon} at the panel's top-left.
   */
  private static final class IconPanel extends JPanel {
    @Serial private static final long serialVersionUID = 1L;

    private final transient Icon icon;

    IconPanel(final Icon aIcon) {
      this.icon = aIcon;
      setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
    }

    @Override
    protected void paintComponent(final Graphics aG) {
      super.paintComponent(aG);
      icon.paintIcon(this, aG, 0, 0);
    }
  }

  /**
   * Stand-alone debugging harness for the about panel. Do not use in real life.
   *
   * @param aArgs the command line arguments
   */
  public static void main(final String[] aArgs) {
    JFrame frm = new JFrame("About");
    frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frm.setContentPane(new AboutPanel());
    frm.pack();
    frm.setLocationByPlatform(true);
    frm.setVisible(true);
  }
}
