package net.ralsania.dataviewer.ui.settings.pages;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.ralsania.dataviewer.ssl.CertificateTrustStore;
import net.ralsania.dataviewer.ssl.CertificatesPanel;
import net.ralsania.dataviewer.ssl.InteractiveTrustManager;
import net.ralsania.dataviewer.ssl.TlsTrust;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldWriteException;
import net.ralsania.dataviewer.ui.settings.ListField;
import net.ralsania.dataviewer.ui.settings.ListOperation;
import net.ralsania.dataviewer.ui.settings.OperationListStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * <b>Trusted Certificates</b>. The trusted and rejected certificates and this session's decisions
 * as a list field backed by an {@link OperationListStore}, shown through a {@link CertificatesPanel}.
 * Without an interactive trust manager the field is absent and the page is a note.
 *
 * @see CertificatesPanel
 * @see TlsTrust#trustManager()
 */
public final class CertificatesGroup extends AbstractSettingsGroup {

  /** The group's identifier. */
  public static final String ID = "connections.certificates";

  private final @Nullable InteractiveTrustManager trustManager;

  public CertificatesGroup(@Nullable InteractiveTrustManager aTrustManager) {
    super(ID, "connections", "Trusted Certificates", 1);
    trustManager = aTrustManager;
  }

  /**
   * The group over the installed trust manager, if any.
   *
   * @return the group
   */
  public static CertificatesGroup installed() {
    return new CertificatesGroup(TlsTrust.trustManager());
  }

  @Override
  public List<SettingsField<?>> fields(SettingsContext aContext) {
    // With no trust manager there is no field, which createPage reads as the cue to show the note
    // instead.
    if (trustManager == null)
      return List.of();
    return List.of(
        new ListField<>("ssl.certificates", "Trusted and rejected certificates", FieldKind.USER_DATA,
            "certificate decision", new Store(trustManager), aContext.edt()));
  }

  @Override
  public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
    if (trustManager == null || aFields.isEmpty())
      return new PageForm().note(
          "The interactive TLS trust is not installed (see the log); only the certificates the system trusts are accepted.");
    // fields always puts the single certificate list first, so the unchecked cast of element 0
    // matches it.
    @SuppressWarnings("unchecked")
    ListField<CertificatesPanel.Row> field = (ListField<CertificatesPanel.Row>) (ListField<?>) aFields.get(0);
    return new Page(field, trustManager);
  }

  /**
   * The store behind the certificate list: the rows are the trusted and rejected certificates of
   * the trust store, plus this session's decisions, which are forgotten through the trust manager.
   * A removal whose trust store write failed is reported as a refusal.
   */
  static final class Store implements OperationListStore<CertificatesPanel.Row> {

    private final InteractiveTrustManager tm;

    Store(InteractiveTrustManager aTm) {
      // The manager is held as given; every read and write below goes through it, so the store it
      // returns is looked up at each use.
      tm = aTm;
    }

    @Override
    public List<CertificatesPanel.Row> read() {
      CertificateTrustStore store = tm.getStore();
      List<CertificatesPanel.Row> out = new ArrayList<>();
      for (CertificateTrustStore.Entry e : store.entries())
        out.add(new CertificatesPanel.Row(true, e, null));
      for (CertificateTrustStore.Entry e : store.rejectedEntries())
        out.add(new CertificatesPanel.Row(true, e, null));
      for (InteractiveTrustManager.SessionEntry s : tm.sessionEntries())
        out.add(new CertificatesPanel.Row(false, null, s));
      return out;
    }

    @Override
    public String keyOf(CertificatesPanel.Row aEntry) {
      return aEntry.key();
    }

    @Override
    public List<Refusal> apply(List<ListOperation> aOperations) throws FieldWriteException {
      List<Refusal> refused = new ArrayList<>();
      // Keys map to the rows as they stand now, so an operation whose row has since gone is
      // skipped rather than refused.
      Map<String, CertificatesPanel.Row> byKey = new LinkedHashMap<>();
      for (CertificatesPanel.Row r : read())
        byKey.put(r.key(), r);
      for (ListOperation op : aOperations) {
        CertificatesPanel.Row r = byKey.get(op.key());
        // Only removals act here; any other operation on this list is ignored, and an unknown key
        // is neither applied nor refused.
        if (r == null || !(op instanceof ListOperation.Remove))
          continue;
        boolean saved;
        // A row with always set came from the trust store; the trusted or rejected flag picks
        // which list of the file it is removed from.
        if (r.always())
          saved = r.rejected() ? tm.getStore().removeRejected(r.fingerprint())
              : tm.getStore().removeTrusted(r.fingerprint());
        else { // session decisions live only in the trust manager
          // A session row always carries its session entry, so requireNonNull only guards that
          // rule; forgetting it cannot fail to save.
          tm.forgetSessionDecision(Objects.requireNonNull(r.session()));
          saved = true;
        }
        // A failed file write still leaves the entry removed for this run, hence the refusal says
        // it holds until exit.
        if (!saved)
          refused.add(new Refusal(op, "the change to " + r.servers()
              + " could not be saved to the certificate file (see the log); it holds until the application exits"));
      }
      return refused;
    }

    @Override
    public void addChangeListener(Runnable aListener) {
      // Both the file-backed store and the session decisions can change the rows, so the listener
      // is registered on both.
      tm.getStore().addChangeListener(aListener);
      tm.addSessionListener(aListener);
    }
  }

  /**
   * A page of the group: the certificate list in a {@link CertificatesPanel}, whose removals go
   * through the list field.
   */
  public static final class Page implements SettingsPage {

    private final JPanel panel = new JPanel(new BorderLayout(0, 6));
    private final CertificatesPanel certificates;

    Page(ListField<CertificatesPanel.Row> aList, InteractiveTrustManager aTm) {
      // Removals are only marked on the list field; the trust store changes when the field is
      // saved through Store.apply.
      certificates = new CertificatesPanel(aTm, new CertificatesPanel.PendingRemovals() {
        @Override
        public void remove(CertificatesPanel.Row aRow) {
          aList.remove(aRow);
        }

        @Override
        public boolean isRemoved(CertificatesPanel.Row aRow) {
          return aList.isRemoved(aRow);
        }
      });
      panel.add(WrappedText
          .label("A removal is pending until you Save; Reset changes brings the row back."), BorderLayout.NORTH);
      panel.add(certificates, BorderLayout.CENTER);
      // Any change to the field, including a reset that restores a pending removal, reloads the
      // panel so its rows match.
      aList.addListener(field -> certificates.reload());
    }

    @Override
    public JComponent component() {
      return panel;
    }

    @Override
    public boolean fillsHeight() {
      return true;
    }

    /** The certificate panel, for display and tests. */
    public CertificatesPanel certificates() {
      return certificates;
    }
  }
}
