package net.ralsania.dataviewer.ui;

import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.INFO;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.net.URI;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;

import lombok.Generated;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.license.LicenseStatusPanel;
import net.ralsania.dataviewer.licenses.LicenseInfo;
import net.ralsania.dataviewer.licenses.LicenseReader;

public class AboutPanel extends JPanel {
  @Generated
  private static final System.Logger LOGGER = System.getLogger(AboutPanel.class.getName());
  private static final long serialVersionUID = 5074275527627554271L;

  private JTextPane textPane;

  public AboutPanel() {
    this.setLayout(new BorderLayout());
    IconRegistry ir = IconRegistry.getInstance();
    Icon ico = ir.getIconForName("/net/ralsania/dataviewer/ui/about.svg", 600);
    IconPanel icoPnl = new IconPanel(ico);

    textPane = new JTextPane();
    textPane.setEditable(false);
    textPane.setFocusable(true);
    textPane.addHyperlinkListener(this::hyperlinkUpdate);
    textPane.setContentType("text/html");
    textPane.setText(generateAboutText());
    JScrollPane scp = new JScrollPane(textPane);
    scp.setPreferredSize(new Dimension(600, icoPnl.getHeight()));

    this.add(icoPnl, BorderLayout.WEST);
    this.add(scp, BorderLayout.CENTER);
    this.add(new LicenseStatusPanel(), BorderLayout.SOUTH);
    textPane.setCaretPosition(0); // show start of text
  }

  private String generateAboutText() {
    HtmlBuilder sb = new HtmlBuilder();
    sb.openTag("html");
    ResourceBundle rb = ResourceBundle.getBundle("version");
    sb.h1("About Ralsania Clinical Data Browser") //
      .openTag("p") //
      .info("Version", rb.getString("version")) //
      .info("Build", rb.getString("gitCommitCount")) //
      .info("Hash", rb.getString("gitCommitHashShort")) //
      .info("Timestamp", rb.getString("buildTimestamp")) //
      .closeTag("p") //
      .b("Contact: ") //
      .a("mailto:contact@vendor.example", "contact@vendor.example");
    sb.h2("Licenses of Libraries");
    try {
      List<LicenseInfo> licenses = LicenseReader.readLicenses();
      sb.openTag("table", "border=1");
      sb.tr().td("GroupID").td("Artefact").td("License").endTr();
      for (LicenseInfo li : licenses) {
        if ("net.ralsania".equals(li.getGroupId())) {
          continue;
        }
        sb.tr().td(li.getGroupId()).td(li.getArtifactId());
        String url = li.getLicenseUrl();
        if (CDT.isBlankOrNull(url)) {
          sb.td(li.getLicenseName());
        } else {
          sb.openTag("td").a(url, li.getLicenseName()).closeTag("td");
        }
        sb.endTr();
      }
      sb.endTable();
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
    }
    return sb.closeTag("html").toString();
  }

  public void hyperlinkUpdate(HyperlinkEvent aE) {
    if (aE.getEventType() != EventType.ACTIVATED) {
      return;
    }
    try {
      URI uri = aE.getURL().toURI();
      LOGGER.log(INFO, "Will open {0} in system application.", uri);
      if (Desktop.isDesktopSupported()) {
        if (uri.getScheme().equals("mailto")) {
          Desktop.getDesktop().mail(uri);
        } else {
          Desktop.getDesktop().browse(uri);
        }
      }
    } catch (Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
    }
  }

  private static class IconPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final transient Icon icon;

    IconPanel(Icon aIcon) {
      this.icon = aIcon;

      setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
    }

    @Override
    protected void paintComponent(Graphics aG) {
      super.paintComponent(aG);

      icon.paintIcon(this, aG, 0, 0);
    }
  }

  public static void main(String[] args) {
    JFrame frm = new JFrame("About");
    frm.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frm.setContentPane(new AboutPanel());
    frm.pack();
    frm.setLocationByPlatform(true);
    frm.setVisible(true);
  }
}
