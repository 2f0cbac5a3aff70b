package net.ralsania.dataviewer.ui.report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.report.ValidationRunSummary;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.TableViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.region.RegionRole;
import net.ralsania.dataviewer.ui.tableview.ReportTableView;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * A {@link RegionRole#EDITOR} view of one library's validation report.
 *
 * <p>
 * Detail managers get one tab per available part plus an Overview tab for the run summary;
 * baseline managers get the findings table in a {@link ReportTableView} and disabled tabs
 * stating why the other tabs are empty.
 *
 * <p>
 * Interaction: a double-click on a rule row of the Rules tab switches to the Findings tab and
 * filters it to that rule; a double-click on a data-set row opens that domain in a table view
 * or brings the already open member view to front.
 *
 * <p>
 * {@link #close()} closes every contained table view through {@link #tableViews()}. The
 * {@link #markLibraryClosed() library-closed flag} blocks data-set navigation.
 */
public final class ValidationReportView extends AbstractView implements TableViewContainer {

	private static final long serialVersionUID = 1L;

	static final String TAB_OVERVIEW = "Overview";
	static final String TAB_RULES = "Rules";
	static final String TAB_DATASETS = "Data sets";
	static final String TAB_FINDINGS = "Findings";

	/** Reason a part tab is disabled for a report whose format does not report it. */
	static final String REASON_NO_RULES = "This format does not report the rules of the run.";

	static final String REASON_NO_DATASETS = "This format does not report the data sets of the run.";

	/** Reason the tabs of a baseline report are disabled. */
	static final String REASON_NO_DETAILS =
			"This manager does not report run details beyond the findings.";

	private final transient IDataTableLibraryRef libraryRef;
	private final ReportTableView findingsView;
	private final @Nullable TableView rulesView;
	private final @Nullable TableView datasetsView;
	private final JTabbedPane tabs = new JTabbedPane();
	private final JLabel libraryLink = new JLabel();
	private boolean closed;

	/**
	 * @param aParts           the fetched report parts (includes the findings table).
	 * @param aOnJumpToLibrary the library-link consumer; {@code null} renders the link inert.
	 * @throws IOException if a view cannot be created over a fetched part (the parts are
	 *                     released before the exception propagates).
	 */
	public ValidationReportView(ReportViewParts aParts,
			@Nullable Consumer<IDataTableLibraryRef> aOnJumpToLibrary) throws IOException {
		super(new BorderLayout());
		this.libraryRef = aParts.library();
		// Created outside the try; if it throws, nothing else has been adopted yet, so the caller
		// still owns and must release all parts.
		ReportTableView findings = new ReportTableView(aParts.findings(), libraryRef);
		TableView rules = null;
		TableView datasets;
		try {
			IDataTableRef rulesRef = aParts.rules();
			rules = rulesRef != null
					? new TableView(rulesRef)
					: null;
			IDataTableRef datasetsRef = aParts.datasets();
			datasets = datasetsRef != null
					? new TableView(datasetsRef)
					: null;
		} catch (IOException | RuntimeException ex) {
			// The parts are fetched but not yet adopted; a throwing TableView must not orphan
			// them (and the rules table, if already built).
			findings.close();
			if (rules != null) {
				rules.close();
			}
			// A built rules view already released its table through close, so aParts.rules() is
			// passed only when no rules view exists; otherwise the table would be released twice.
			aParts.release(rules == null
					? aParts.rules()
					: null, aParts.datasets());
			throw ex;
		}
		this.findingsView = findings;
		this.rulesView = rules;
		this.datasetsView = datasets;

		setName("Report — " + libraryRef.getName());
		add(banner(aOnJumpToLibrary), BorderLayout.NORTH);
		add(this.tabs, BorderLayout.CENTER);

		ValidationRunSummary summary = aParts.summary();
		// The Overview needs both flags: a detail manager with no summary is treated like a
		// baseline report.
		if (aParts.detailsSupported() && summary != null) {
			this.tabs.addTab(TAB_OVERVIEW, new ReportOverviewPanel(summary));
		} else {
			// A baseline report has no run details beyond the findings table: no Overview,
			// but a disabled tab stating why (not silence).
			addDisabledTab(TAB_OVERVIEW, REASON_NO_DETAILS);
		}
		if (this.rulesView != null) {
			this.tabs.addTab(TAB_RULES, this.rulesView);
			installRulesDoubleClick(this.rulesView);
		} else {
			// Detail manager, but the format does not report the rules.
			// Baseline formats show why they lack details instead.
			addDisabledTab(TAB_RULES, aParts.detailsSupported()
					? REASON_NO_RULES
					: REASON_NO_DETAILS);
		}
		if (this.datasetsView != null) {
			this.tabs.addTab(TAB_DATASETS, this.datasetsView);
			installDatasetsDoubleClick(this.datasetsView);
		} else {
			addDisabledTab(TAB_DATASETS, aParts.detailsSupported()
					? REASON_NO_DATASETS
					: REASON_NO_DETAILS);
		}
		// Findings is added last and selected, so it is the tab shown first whatever precedes it.
		this.tabs.addTab(TAB_FINDINGS, this.findingsView);
		// Selected before the change listener is attached, so this initial selection does not
		// trigger a focus request.
		this.tabs.setSelectedComponent(this.findingsView);
		// Deferred so the tab switch completes before the keyboard focus moves.
		this.tabs.addChangeListener(event -> SwingUtilities.invokeLater(this::focusVisibleTab));
	}

	private void addDisabledTab(String aTitle, String aReason) {
		JPanel placeholder = new JPanel(new BorderLayout());
		JLabel why = new JLabel(aReason, SwingConstants.CENTER);
		why.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		placeholder.add(why, BorderLayout.CENTER);
		this.tabs.addTab(aTitle, placeholder);
		// The index is looked up rather than assumed to be the last one, so it stays correct
		// however tabs are added.
		int idx = this.tabs.indexOfComponent(placeholder);
		this.tabs.setEnabledAt(idx, false);
		this.tabs.setToolTipTextAt(idx, aReason);
	}

	private JPanel banner(@Nullable Consumer<IDataTableLibraryRef> aOnJumpToLibrary) {
		this.libraryLink.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		this.libraryLink.setHorizontalAlignment(SwingConstants.LEFT);
		setLinkInteractive(aOnJumpToLibrary);
		JPanel banner = new JPanel(new BorderLayout());
		// A one-pixel separator line under the banner.
		banner.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, separatorColor()));
		banner.add(this.libraryLink, BorderLayout.WEST);
		return banner;
	}

	/**
	 * (Re-)installs the library link: interactive when a jump target is given, rendered inert
	 * with a "(closed)" note otherwise.
	 */
	private void setLinkInteractive(@Nullable Consumer<IDataTableLibraryRef> aOnJumpToLibrary) {
		// Old listeners are removed first; this runs again from markLibraryClosed, and a leftover
		// listener would keep the link clickable.
		for (MouseListener ml : this.libraryLink.getMouseListeners()) {
			this.libraryLink.removeMouseListener(ml);
		}
		// The lambda captures this local, so a click always jumps to the library this view was
		// built for.
		IDataTableLibraryRef lib = this.libraryRef;
		if (aOnJumpToLibrary != null) {
			this.libraryLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// The name is escaped because the label text is parsed as HTML here; the inert branch
			// below is plain text and needs none.
			this.libraryLink.setText("<html><a href=''>Library: " + escape(lib.getName()) + "</a></html>");
			this.libraryLink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent aE) {
					aOnJumpToLibrary.accept(lib);
				}
			});
		} else {
			this.libraryLink.setCursor(Cursor.getDefaultCursor());
			this.libraryLink.setText("Library: " + lib.getName() + " (closed)");
		}
	}

	/** The themed separator colour (so the banner line follows the active theme). */
	private static Color separatorColor() {
		Color c = UIManager.getColor("Separator.foreground");
		return c != null ? c : Color.GRAY;
	}

	private static String escape(@Nullable String aValue) {
		if (aValue == null) {
			return "";
		}
		// Ampersand is replaced first; doing it later would turn the "&lt;" produced for "<" into
		// "&amp;lt;".
		return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Hands the keyboard to the visible tab's table, or to the selected tab component when it
	 * carries no table.
	 */
	private void focusVisibleTab() {
		TableView visible = visibleTableView();
		if (visible != null) {
			visible.getController().requestTableFocus();
		} else if (this.tabs.getSelectedComponent() != null) {
			// The Overview tab is active: focus its panel.
			this.tabs.getSelectedComponent().requestFocusInWindow();
		}
	}

	/** The library whose report this view shows. */
	public IDataTableLibraryRef getLibraryRef() {
		return this.libraryRef;
	}

	/**
	 * Marks the library of this view as closed: the findings view is marked closed and the
	 * library link becomes inert.
	 */
	public void markLibraryClosed() {
		this.findingsView.markLibraryClosed();
		setLinkInteractive(null);
	}

	/** Whether the library has been closed. */
	public boolean isLibraryClosed() {
		return this.findingsView.isLibraryClosed();
	}

	/** The findings table view. */
	public ReportTableView getFindingsView() {
		return this.findingsView;
	}

	/** The rules table view, or {@code null} when disabled. */
	public @Nullable TableView getRulesView() {
		return this.rulesView;
	}

	/** The data-sets table view, or {@code null} when disabled. */
	public @Nullable TableView getDatasetsView() {
		return this.datasetsView;
	}

	/** The tab container. */
	JTabbedPane getTabs() {
		return this.tabs;
	}

	/**
	 * All table-bearing views (built as a new stream per call): the enabled part tables plus
	 * the findings table. The Overview tab panel carries no table and is not included.
	 */
	@Override
	public Stream<TableView> tableViews() {
		List<TableView> out = new ArrayList<>(3);
		if (this.rulesView != null) {
			out.add(this.rulesView);
		}
		if (this.datasetsView != null) {
			out.add(this.datasetsView);
		}
		// Findings is always last and always present; close relies on this list to close every
		// table view.
		out.add(this.findingsView);
		return out.stream();
	}

	/** The visible tab's table, or {@code null} when a tab without a table is active. */
	@Override
	public @Nullable TableView visibleTableView() {
		// Placeholder and Overview tabs are not TableViews, so they give null here.
		return this.tabs.getSelectedComponent() instanceof TableView tv
				? tv
				: null;
	}

	/** Makes the tab of {@code aView} visible; {@code false} when not contained here. */
	@Override
	public boolean showTableView(TableView aView) {
		if (this.tabs.indexOfComponent(aView) < 0) {
			return false;
		}
		this.tabs.setSelectedComponent(aView);
		return true;
	}

	@Override
	public @Nullable Icon getIcon() {
		return IconRegistry.getInstance().getIconForName("emblem-important");
	}

	@Override
	public RegionRole preferredRole() {
		return RegionRole.EDITOR;
	}

	// -- closing -------------------------------------------------------------------

	@Override
	public void close() {
		// Guards against closing twice, since onClose calls close and the host may also call close
		// directly.
		if (this.closed) {
			return;
		}
		this.closed = true;
		tableViews().forEach(TableView::close);
		super.close();
	}

	@Override
	public void onClose() {
		close();
		super.onClose();
	}

	// -- double-click navigation ----------------------------------------------------

	private void installRulesDoubleClick(TableView aRules) {
		aRules.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent aE) {
				if (aE.getClickCount() == 2 && aE.getButton() == MouseEvent.BUTTON1) {
					jumpToRuleAt(aRules.getTable().getSelectedRow());
				}
			}
		});
	}

	/**
	 * Filters the Findings tab to the {@code rule_id} of the Rules row at {@code aViewRow} and
	 * switches to the Findings tab (reads run off the EDT).
	 */
	void jumpToRuleAt(int aViewRow) {
		TableView rules = this.rulesView;
		if (rules == null || aViewRow < 0) {
			return;
		}
		// Converted to the model row here on the EDT, because sorting can change the mapping
		// before the background read runs.
		int modelRow = rules.getTable().convertRowIndexToModel(aViewRow);
		IDataTableRef ref = rules.getDataTable();
		// A table view without a table reference has nothing to read, so the double-click is
		// ignored.
		if (ref == null) {
			return;
		}
		try {
			// The cell is read on a background executor and the result applied on the EDT; a read
			// failure ends in a warning, not an exception on the EDT.
			CompletableFuture.supplyAsync(() -> readCell(ref, modelRow, "rule_id"), executor())
					.thenAcceptAsync(this::showFindingsOfRule, AWTExecutor.E)
					.exceptionally(ex -> {
						NotificationManager.reportWarning("Cannot show the rule's findings", ex);
						return null;
					});
		} catch (RejectedExecutionException e) {
			NotificationManager.reportWarning("Cannot show the rule's findings", e);
		}
	}

	/**
	 * Sets the Findings condition to {@code ruleId = <id>} and makes the Findings tab visible;
	 * a blank id only reports a status message.
	 */
	void showFindingsOfRule(@Nullable String aRuleId) {
		// Null or blank ids leave the current Findings filter unchanged.
		if (aRuleId == null || aRuleId.isBlank()) {
			setStatus("The selected rule has no id.");
			return;
		}
		this.findingsView.getController().setCondition(ConditionSimple.builder()
				.column("ruleId")
				.operator(ConditionOperator.EQ)
				.valueString(aRuleId)
				.build());
		this.tabs.setSelectedComponent(this.findingsView);
		setStatus("Findings of rule " + aRuleId + ".");
	}

	private void installDatasetsDoubleClick(TableView aDatasets) {
		aDatasets.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent aE) {
				if (aE.getClickCount() == 2 && aE.getButton() == MouseEvent.BUTTON1) {
					openDatasetAt(aDatasets.getTable().getSelectedRow());
				}
			}
		});
	}

	/**
	 * Opens the data-set row at {@code aViewRow} in a table view, or brings an already open
	 * table view of that member to front. Resolution is case-insensitive against
	 * {@code ILibraryMemberRef#getName()}; a miss produces a warning notification.
	 */
	void openDatasetAt(int aViewRow) {
		TableView datasets = this.datasetsView;
		if (datasets == null || aViewRow < 0) {
			return;
		}
		// Checked before reading the row, so a closed library never triggers a background lookup.
		if (isLibraryClosed()) {
			// Name the real cause instead of reporting a member miss.
			NotificationManager.getInstance().show(
					NotificationSeverity.INFO,
					"Library closed",
					"Cannot open the data set: the library owning this report has been closed.");
			return;
		}
		int modelRow = datasets.getTable().convertRowIndexToModel(aViewRow);
		IDataTableRef ref = datasets.getDataTable();
		if (ref == null) {
			return;
		}
		try {
			CompletableFuture.supplyAsync(() -> {
						String domain = readCell(ref, modelRow, "domain");
						// Member resolution stays on the background thread with the read, because
						// listing members is I/O.
						return new DatasetTarget(domain, domain != null
								? resolveMember(domain)
								: null);
					}, executor())
					.thenAcceptAsync(this::openOrFocusMember, AWTExecutor.E)
					.exceptionally(ex -> {
						NotificationManager.reportWarning("Cannot open the data set", ex);
						return null;
					});
		} catch (RejectedExecutionException e) {
			NotificationManager.reportWarning("Cannot open the data set", e);
		}
	}

	/** The data-sets row resolved to its library member (domain may be {@code null}). */
	private record DatasetTarget(@Nullable String domain, @Nullable ILibraryMemberRef member) {}

	/**
	 * Case-insensitive member resolution over the library's members. An {@code IOException}
	 * from the enumeration is rethrown unchecked so it surfaces via the fault notification
	 * instead of posing as a member miss.
	 */
	private @Nullable ILibraryMemberRef resolveMember(String aDomain) {
		try {
			// Only the domain is trimmed; member names are compared as they are, ignoring case.
			String needle = aDomain.trim();
			return this.libraryRef.getManager().getLibraryMembers(this.libraryRef)
					.filter(m -> needle.equalsIgnoreCase(m.getName()))
					.findFirst()
					.orElse(null);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private void openOrFocusMember(DatasetTarget aTarget) {
		ILibraryMemberRef member = aTarget.member();
		// A null domain and an unmatched one both end here; the message then shows empty quotes.
		if (member == null) {
			NotificationManager.getInstance().show(
					NotificationSeverity.WARNING,
					"Member not found",
					"No member named \"" + Objects.requireNonNullElse(aTarget.domain(), "")
							+ "\" in the library.");
			return;
		}
		ViewerRootPane vrp = ViewerRootPane.getForOrFirst(this).orElse(null);
		if (vrp == null) {
			return;
		}
		// Reuses an open view of the member rather than opening a second one.
		TableView existing = vrp.findOpenMemberView(member);
		if (existing != null) {
			vrp.focusTable(existing);
		} else {
			vrp.addTable(member, null);
		}
	}

	/** Reads one cell of the row at {@code aModelRow}. */
	private static @Nullable String readCell(IDataTableRef aRef, int aModelRow, String aColumn) {
		try {
			IDataTablePage page = aRef.getManager()
					.getRecords(aRef, aModelRow, 1, new String[] { aColumn });
			// An empty page, for example a row beyond the end, reads as null instead of failing.
			if (page.getRowCount() < 1 || page.getColumnCount() < 1) {
				return null;
			}
			Object v = page.getValue(0, 0);
			// MissingValue cells count as null, so they behave like blank ids or domains.
			return v != null && !(v instanceof MissingValue)
					? v.toString()
					: null;
		} catch (IOException ex) {
			// Rethrown unchecked so the future fails and its exceptionally handler reports it.
			throw new UncheckedIOException(ex);
		}
	}

	private Executor executor() {
		return ViewerRootPane.getForOrFirst(this)
				.map(ViewerRootPane::getExecutor)
				.orElseGet(ForkJoinPool::commonPool);
	}

	private void setStatus(String aMessage) {
		ViewerRootPane.getForOrFirst(this).ifPresent(v -> v.setStatusText(aMessage));
	}
}
