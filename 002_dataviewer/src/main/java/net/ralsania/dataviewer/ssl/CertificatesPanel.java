package net.ralsania.dataviewer.ssl;

import static java.util.Objects.requireNonNull;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.jspecify.annotations.Nullable;

/**
 * The two lists of remembered certificate decisions: the trusted certificates (the durable trust store plus the
 * {@code Trust for this session} decisions) and the rejected ones (durable plus {@code Reject for this session}).
 *
 * <p>
 * Decisions for one open only (<i>once</i>) are recorded nowhere and so are not listed. Removing an entry either takes effect at once
 * or, with {@link PendingRemovals}, is only queued for the owner to persist.
 */
public final class CertificatesPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public static final String TITLE = "Certificates";

	static final String HOSTS_NOT_RECORDED = "(hosts not recorded)";
	// values of the scope column
	static final String SCOPE_ALWAYS = "Always";
	static final String SCOPE_SESSION = "This session";
	// hint texts of the two lists
	/** Hint of the <em>Trusted</em> list — the trust overrules the reasons the prompt listed, for the listed servers only. */
	static final String OVERRULES = "Your trust overrules the reasons the confirmation dialog listed (e.g. a name that does not match the"
		+ " server), for these servers only; a certificate trusted while valid is asked about again once it expires.";
	/** Hint under the <em>Trusted</em> list — what to expect after removing a certificate, which completes {@link #OVERRULES}; also
	 * shown when confirming <em>Remove All</em>. */
	static final String ASKED_AGAIN = "A removed certificate is asked about again at the next new connection to its server; a connection"
		+ " already open is not interrupted.";
	/** Hint of the <em>Rejected</em> list — what to expect after removing a rejection. */
	static final String REJECTION_ASKED_AGAIN = "A removed rejection is asked about again at the next connection to its server.";

	/**
	 * One row of either list: a remembered trust or rejection, read back from the persistent store ({@code entry}) or an in-session
	 * decision ({@code session}); {@link #always()} names the durable part.
	 */
	public record Row(boolean always, CertificateTrustStore.@Nullable Entry entry, InteractiveTrustManager.@Nullable SessionEntry session) {

		/** A stable identity across re-reads: the fingerprint plus the {@link #servers() server scope}, tagged by whether the row comes
		 * from the store or the session decisions. */
		public String key() {
			return (always ? "always:" : "session:") + fingerprint() + "@" + servers();
		}

		/** Whether the decision was a rejection: from the store entry's rejection time, else from the session flag. */
		public boolean rejected() {
			// A store entry counts as rejected exactly when its rejection time is non-empty; a
			// session row relies on its own flag.
			return entry != null ? !entry.rejectedAt().isEmpty() : requireNonNull(session, "session").rejected();
		}

		public String fingerprint() {
			return entry != null ? entry.fingerprint() : requireNonNull(session, "session").fingerprint();
		}

		public String subject() {
			if (entry != null) {
				return entry.subject();
			}
			return requireNonNull(session, "session").leaf().getSubjectX500Principal().getName();
		}

		public String issuer() {
			if (entry != null) {
				return entry.issuer();
			}
			return requireNonNull(session, "session").leaf().getIssuerX500Principal().getName();
		}

		/** The servers the decision applies to, comma-separated. */
		public String servers() {
			// A store entry with no hosts shows HOSTS_NOT_RECORDED, so the key of such rows still
			// has a server part.
			return entry != null ? hostsText(entry) : requireNonNull(session, "session").server();
		}

		public String decidedAt() {
			if (entry != null) {
				// A store entry keeps both times; a non-empty rejection time wins, else the trust
				// time is shown.
				return entry.rejectedAt().isEmpty() ? entry.trustedAt() : entry.rejectedAt();
			}
			return requireNonNull(session, "session").decidedAt().toString();
		}

		/** The leaf certificate: from the store entry on a durable row, else the one the session decision holds; may be {@code null}
		 * when the store entry has none. */
		@Nullable
		X509Certificate certificate() {
			return entry != null ? entry.certificate() : requireNonNull(session, "session").leaf();
		}
	}

	private final transient Model trusted;
	private final transient Model rejected;
	private final JTable trustedTable;
	private final JTable rejectedTable;

	/**
	 * Live view over the trust manager's store and session decisions: removals take effect at once.
	 */
	public CertificatesPanel(final InteractiveTrustManager aTrustManager) {
		this(aTrustManager, null);
	}

	/**
	 * With {@code aPending}, removals are only queued there and the queued rows are hidden from the lists; without it, as
	 * {@link #CertificatesPanel(InteractiveTrustManager)}.
	 */
	public CertificatesPanel(final InteractiveTrustManager aTrustManager, final @Nullable PendingRemovals aPending) {
		super(new BorderLayout(0, 8));
		// Both models share one store and trust manager and the same pending queue, so a removal
		// queued from either list is hidden from both after a reload.
		trusted = new Model(false, aTrustManager.getStore(), aTrustManager, aPending);
		rejected = new Model(true, aTrustManager.getStore(), aTrustManager, aPending);
		trustedTable = table(trusted);
		rejectedTable = table(rejected);
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(new JLabel("<html>Server certificates you chose to <b>trust</b> or to <b>reject</b>, for the servers listed — for this session"
			+ " or always. Decisions for one open only (<i>once</i>) are not listed.</html>"), BorderLayout.NORTH);
		final JPanel lists = new JPanel(new GridLayout(2, 1, 0, 8));
		lists.add(section("Trusted", OVERRULES + " " + ASKED_AGAIN, trustedTable, trusted, true));
		lists.add(section("Rejected", REJECTION_ASKED_AGAIN, rejectedTable, rejected, false));
		add(lists, BorderLayout.CENTER);
	}

	/**
	 * Single selection, no sorting; cells are rendered as plain text, since certificate text comes from the server and may look like
	 * HTML.
	 */
	private static JTable table(final Model aModel) {
		final JTable t = new JTable(aModel);
		t.setDefaultRenderer(Object.class, plainTextRenderer());
		t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		t.setAutoCreateRowSorter(false);
		return t;
	}

	private JPanel section(
		final String aTitle,
		final String aText,
		final JTable aTable,
		final Model aModel,
		final boolean aRemoveAll) {
		final JPanel p = new JPanel(new BorderLayout(0, 4));
		p.setBorder(BorderFactory.createTitledBorder(aTitle));
		final JLabel text = new JLabel("<html>" + aText + "</html>");
		p.add(text, BorderLayout.NORTH);
		final JScrollPane scroll = new JScrollPane(aTable);
		scroll.setPreferredSize(new Dimension(820, 150));
		p.add(scroll, BorderLayout.CENTER);
		final JButton details = new JButton("Details …");
		final JButton remove = new JButton("Remove");
		// Only the trusted list gets Remove All, matching Model.removeAll, which throws on the
		// rejected list.
		final JButton removeAll = aRemoveAll ? new JButton("Remove All") : null;
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		buttons.add(details);
		buttons.add(remove);
		if (removeAll != null) {
			buttons.add(removeAll);
			removeAll.addActionListener(e -> removeAllConfirmed(aModel));
		}
		p.add(buttons, BorderLayout.SOUTH);
		details.addActionListener(e -> showDetails(aTable, aModel));
		remove.addActionListener(e -> removeSelected(aTable, aModel));
		// Buttons follow both the selection and the row count, since a reload can empty the list
		// or drop the selected row without a selection event from the user.
		final Runnable update = () -> {
			final boolean selected = aTable.getSelectedRow() >= 0;
			details.setEnabled(selected);
			remove.setEnabled(selected);
			if (removeAll != null) {
				removeAll.setEnabled(aModel.getRowCount() > 0);
			}
		};
		aTable.getSelectionModel().addListSelectionListener(e -> update.run());
		aModel.addTableModelListener(e -> update.run());
		// Runs once now so the buttons start disabled on an empty or unselected table.
		update.run();
		return p;
	}

	Model getTrustedModel() {
		return trusted;
	}

	Model getRejectedModel() {
		return rejected;
	}

	JTable getTrustedTable() {
		return trustedTable;
	}

	JTable getRejectedTable() {
		return rejectedTable;
	}

	/** The plain-text cell renderer shared by both tables (see {@link #table}). */
	static DefaultTableCellRenderer plainTextRenderer() {
		final DefaultTableCellRenderer r = new DefaultTableCellRenderer();
		// certificate text comes from the server and must not be rendered as HTML
		r.putClientProperty("html.disable", Boolean.TRUE);
		return r;
	}

	static String hostsText(final CertificateTrustStore.Entry aEntry) {
		if (aEntry.hosts().isEmpty()) {
			return HOSTS_NOT_RECORDED;
		}
		return String.join(", ", aEntry.hosts());
	}

	private void showDetails(final JTable aTable, final Model aModel) {
		final int row = aTable.getSelectedRow();
		if (row < 0) {
			return;
		}
		final Row r = aModel.row(row);
		final X509Certificate cert = r.certificate();
		final String headline = (aModel.rejected ? "Rejected " : "Trusted ") + (r.always() ? "always" : "for this session") + " for "
			+ r.servers();
		// Without a stored certificate the dialog falls back to the text fields; certificate text
		// stays plain here as the message is a String, not HTML.
		final Object message = cert != null ? CertificateDetails.createPanel(List.of(cert), headline)
			: headline + "\n\nSubject: " + r.subject() + "\nIssuer: " + r.issuer() + "\nSHA-256: " + r.fingerprint() + "\n"
				+ (aModel.rejected ? "Rejected at: " : "Accepted at: ") + r.decidedAt();
		JOptionPane.showMessageDialog(this, message, "Certificate Details", JOptionPane.INFORMATION_MESSAGE);
	}

	private void removeSelected(final JTable aTable, final Model aModel) {
		final int row = aTable.getSelectedRow();
		// A negative row means nothing is selected; the report appears only when a persistent
		// write failed.
		if (row >= 0 && !aModel.remove(row)) {
			reportNotSaved(aModel);
		}
	}

	/** A persistent write failed: the change then holds only for this run, which the panel tells the user. */
	private void reportNotSaved(final Model aModel) {
		final Path file = aModel.store.getFile();
		JOptionPane.showMessageDialog(this, "The change could not be saved" + (file != null ? " to " + file : "")
			+ " (see the log). It holds until the application exits; after a restart the "
			+ (aModel.rejected ? "certificate is rejected again." : "certificate is trusted again."),
			"Certificates", JOptionPane.WARNING_MESSAGE);
	}

	private void removeAllConfirmed(final Model aModel) {
		// Counted before removing, so the prompt names the number of rows about to go.
		final int n = aModel.getRowCount();
		if (aModel.pending != null) {
			// removals are only queued here: nothing to confirm or report yet
			aModel.removeAll();
			return;
		}
		final int answer = JOptionPane.showConfirmDialog(this,
			"Stop trusting all " + n + " certificate(s)? " + ASKED_AGAIN,
			"Remove All", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (answer == JOptionPane.YES_OPTION && !aModel.removeAll()) {
			reportNotSaved(aModel);
		}
	}

	/** Re-reads both lists from the store and the session decisions. */
	public void reload() {
		trusted.reload();
		rejected.reload();
	}

	/**
	 * Removals queued by an owner that persists them later; queued rows are hidden from the lists.
	 */
	public interface PendingRemovals {

		void remove(Row aRow);

		boolean isRemoved(Row aRow);
	}

	/** Backs either list, chosen by the rejected flag; <em>Remove All</em> works on the trusted list only. */
	static final class Model extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		static final List<String> COLUMNS = List.of("Subject", "Issuer", "Fingerprint (SHA-256)", "Hosts", "Scope", "Decided at");
		static final int COL_HOSTS = 3;
		static final int COL_SCOPE = 4;

		private final boolean rejected;
		private final transient CertificateTrustStore store;
		private final transient @Nullable InteractiveTrustManager session;
		private final transient @Nullable PendingRemovals pending;
		private transient List<Row> rows;

		Model(final boolean aRejected, final CertificateTrustStore aStore, final @Nullable InteractiveTrustManager aSession) {
			this(aRejected, aStore, aSession, null);
		}

		Model(final boolean aRejected, final CertificateTrustStore aStore, final @Nullable InteractiveTrustManager aSession,
			final @Nullable PendingRemovals aPending) {
			rejected = aRejected;
			store = Objects.requireNonNull(aStore, "store");
			session = aSession;
			pending = aPending;
			rows = read();
		}

		private List<Row> read() {
			final List<Row> out = new ArrayList<>();
			// Durable rows come first, then session rows of the same kind; each list keeps only
			// rows whose rejection flag matches this model.
			for (final CertificateTrustStore.Entry e : rejected ? store.rejectedEntries() : store.entries()) {
				out.add(new Row(true, e, null));
			}
			if (session != null) {
				for (final InteractiveTrustManager.SessionEntry s : session.sessionEntries()) {
					if (s.rejected() == rejected) {
						out.add(new Row(false, null, s));
					}
				}
			}
			if (pending != null) {
				// queued removals stay hidden until the owner persists them
				out.removeIf(pending::isRemoved);
			}
			return out;
		}

		void reload() {
			rows = read();
			fireTableDataChanged();
		}

		Row row(final int aRow) {
			return rows.get(aRow);
		}

		/** Forgets the row's decision; {@code false} when it had a persistent source and the write failed — the change then only holds
		 * for this run. With {@code pending} only the removal is queued, for the owner to persist later. */
		boolean remove(final int aRow) {
			final Row r = rows.get(aRow);
			if (pending != null) {
				pending.remove(r);
				reload(); // queued only; the owner persists it
				return true;
			}
			boolean saved = true;
			// Durable rows are written to the store; session rows are only forgotten in memory and
			// cannot fail.
			if (r.always()) {
				saved = rejected ? store.removeRejected(r.fingerprint()) : store.removeTrusted(r.fingerprint());
			} else if (session != null) {
				session.forgetSessionDecision(requireNonNull(r.session(), "session"));
			}
			reload();
			return saved;
		}

		/** Empties the trusted list — with {@code pending} by queueing every row (see {@link PendingRemovals}), else by clearing the
		 * store and forgetting the session decisions. */
		boolean removeAll() {
			if (rejected) {
				throw new IllegalStateException("Remove All is on the trusted list only");
			}
			if (pending != null) {
				// Iterates a copy because the owner's queue callbacks may lead to a reload that
				// replaces rows.
				for (final Row r : List.copyOf(rows)) {
					pending.remove(r);
				}
				reload(); // queued only; the owner persists it
				return true;
			}
			// The store is cleared before the session decisions are forgotten; a failed write
			// still forgets them, so the change holds for this run only.
			final boolean saved = store.clear();
			for (final Row r : rows) {
				// Session rows exist only when a trust manager was given, so the null check on
				// session mirrors read().
				if (!r.always() && session != null) {
					session.forgetSessionDecision(requireNonNull(r.session(), "session"));
				}
			}
			reload();
			return saved;
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.size();
		}

		@Override
		public String getColumnName(final int aColumn) {
			// Column 5 is renamed per list; the COLUMNS title only serves as the fallback width of
			// the list.
			return aColumn == 5 ? (rejected ? "Rejected at" : "Accepted at") : COLUMNS.get(aColumn);
		}

		@Override
		public Object getValueAt(final int aRow, final int aColumn) {
			final Row r = rows.get(aRow);
			return switch (aColumn) {
			// Only the common name is shown in the table; the full names stay available in the
			// details dialog.
			case 0 -> CertificateDetails.extractCN(r.subject());
			case 1 -> CertificateDetails.extractCN(r.issuer());
			case 2 -> r.fingerprint();
			case COL_HOSTS -> r.servers();
			case COL_SCOPE -> r.always() ? SCOPE_ALWAYS : SCOPE_SESSION;
			case 5 -> r.decidedAt();
			default -> throw new IndexOutOfBoundsException(aColumn);
			};
		}
	}
}
