package net.ralsania.dataviewer.ui.settings.pages;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.metadatacache.MetadataCacheForm;
import net.ralsania.dataviewer.ui.metadatacache.MetadataCacheSelection;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.FieldBinder;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.PageRequest;
import net.ralsania.dataviewer.ui.settings.SettingsAction;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.StoreLocationStore;
import net.ralsania.dataviewer.ui.settings.ValueField;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * The "Metadata Store" group: the store file location over the config key {@code metadataStoreFile}. This group also
 * owns the {@code metadataStore.update} action, which the page places next to its seed parameters. The page holds a
 * live {@link MetadataCacheForm} whose parameters the seed uses.
 *
 * <p>When a request names a store other than the saved one, the page offers to adopt it; the offer only edits the
 * field, nothing is saved until the user saves.
 */
public final class MetadataStoreGroup extends AbstractSettingsGroup {

	public static final String ID = "validation.metadataStore";
	/** The action id the page places with its seed parameters. */
	public static final String ACTION_UPDATE = "metadataStore.update";
	/** Seeds {@code target} with the parameters in {@code form}, then calls {@code afterSuccess}. */
	@FunctionalInterface
	public interface Seeder {
		void seed(Path aTarget, MetadataCacheForm aForm, @Nullable Runnable aAfterSuccess);
	}

	/** The reason the seed cannot run, or null when it can. */
	private final Supplier<@Nullable String> unavailable;
	/** The seeder the page runs. */
	private final Seeder seeder;
	/** The page, so the action provider reaches its seed control; may be null. */
	private @Nullable Page page;

	public MetadataStoreGroup(Supplier<@Nullable String> aUnavailable, Seeder aSeeder) {
		super(ID, "validation", "Metadata Store", 1);
		unavailable = aUnavailable;
		seeder = aSeeder;
	}

	/** The group for an installed window: the seed goes through its controller. */
	public static MetadataStoreGroup installed(ViewerRootPane aPane) {
		// Both lambdas reach the controller through the pane on each call, not once when the group
		// is built.
		return new MetadataStoreGroup(
				() -> aPane.getController().metadataSeedUnavailableReason(),
				(target, form, afterSuccess) -> aPane.getController().seedMetadataCache(target, form.request(target), afterSuccess));
	}

	static String defaultStoreText() {
		// The store the engine reads: the one the environment or a property names, else the default.
		Path p = MetadataCacheLocator.configuredStore();
		return (p != null ? p : MetadataCacheLocator.defaultStore()).toString();
	}

	@Override
	public List<SettingsField<?>> fields(SettingsContext aContext) {
		AppConfig cfg = aContext.config();
		StoreLocationStore store = new StoreLocationStore(
				cfg.metadataStoreFile,
				MetadataCacheSelection::parse,
				MetadataCacheSelection::applyStore,
				// a non-blank environment variable overrides the setting
				() -> Optional.ofNullable(System.getenv("CDISC_METADATA_STORE"))
						.filter(v -> !v.isBlank())
						.map(s -> "Set by environment variable CDISC_METADATA_STORE"),
				MetadataStoreGroup::defaultStoreText);
		return List.of(new ValueField<>("coreCheck.metadataStoreFile", "Store file", FieldKind.LOCATION, store, aContext.edt()));
	}

	@Override
	public List<SettingsAction> actions() {
		return List.of(new SettingsAction(ACTION_UPDATE, "Seed Now\u2026",
				"Seeds the store from the CDISC rules engine repository or a local copy.",
				() -> {
					// The reason is asked again on each check, not cached, because whether the
					// seed can run may change while the dialog is open.
					String u = unavailable.get(); // asked live on each check
					if (u != null)
						return u;
					// The action is offered only once a page exists, because runUpdate forwards
					// the click to that page.
					return page != null ? null : "The page is not built.";
				},
				this::runUpdate));
	}

	/** Forwards the action's click to the live page; a click before the page is built is ignored. */
	private void runUpdate() {
		Page p = page;
		if (p != null)
			p.runUpdate();
	}

	@Override
	public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
		// The old page is cleared before the new one is built, so if the constructor throws, the
		// action check reports "not built" instead of pointing at the stale page.
		page = null;
		page = new Page((ValueField<String>) aFields.get(0), aContext, seeder, unavailable);
		return page;
	}

	static final class Page implements SettingsPage {
		private final PageForm layout = new PageForm();
		private final ValueField<String> location;
		private final MetadataCacheForm form;
		private final JLabel status = new JLabel();
		private final JPanel offer;
		private final JLabel offerText = new JLabel();
		private final JPanel actionSlot = new JPanel(new BorderLayout());
		private final Seeder seeder;
		private @Nullable Runnable afterSuccess;

		Page(ValueField<String> aLocation, SettingsContext aContext, Seeder aSeeder, Supplier<@Nullable String> aUnavailable) {
			location = aLocation;
			seeder = aSeeder;
			FileSystem fs = FileSystems.getDefault(); // cache files live on the default filesystem
			form = new MetadataCacheForm(fs);
			JTextField field = new JTextField(40);
			FieldBinder.bind(field, aLocation);
			String unavailable = aUnavailable.get(); // explain why the seed cannot run
			if (unavailable != null)
				layout.note(unavailable);
			layout.row(new FieldRow(aLocation, field, null));
			layout.addInFieldColumn(status);

			JButton use = new JButton("Use this store");
			use.setName("metadataStore.useOffered");
			offer = PageForm.inline(offerText, use);
			offer.setVisible(false);
			use.addActionListener(event -> {
				Object t = offer.getClientProperty("target");
				if (t != null)
					aLocation.edit(t.toString());
				offer.setVisible(false);
			});
			layout.addInFieldColumn(offer);

			// the seed parameters, in the field column under the location row
			form.addTo(new MetadataCacheForm.Rows() {
				@Override
				public void note(String aText) {
					layout.note(aText);
				}

				@Override
				public void labelled(String aLabel, JComponent aField) {
					layout.labelled(aLabel, aField);
				}

				@Override
				public void underFields(JComponent aComponent) {
					layout.addInFieldColumn(aComponent);
				}
			});
			actionSlot.setOpaque(false);
			layout.addInFieldColumn(actionSlot);
			aLocation.addListener(field1 -> refreshStatus());
			refreshStatus();
		}

		private void showStatus(String aText) {
			WrappedText.setText(status, aText, 70);
		}

		private void refreshStatus() {
			// The status describes the saved path, not the text being edited, so it changes only
			// after a save; afterSave refreshes it for that reason.
			Path p = MetadataCacheSelection.parse(location.saved());
			if (p == null) {
				showStatus("No usable store path.");
				return;
			}
			if (!Files.isRegularFile(p)) {
				showStatus("Not seeded yet: " + p + " does not exist.");
				return;
			}
			try {
				// Integer division truncates the size, so a file under 1 MiB shows as 0 MB. For
				// example, 3,500,000 bytes shows as 3 MB.
				showStatus("Seeded: " + p.getFileName() + ", " + Files.size(p) / 1024 / 1024 + " MB, "
						+ Instant.ofEpochMilli(Files.getLastModifiedTime(p).toMillis()));
			} catch (IOException ex) {
				showStatus("Cannot read " + p + ": " + ex.getMessage());
			}
		}

		/** Runs the seed against the saved store path with the form's parameters. */
		void runUpdate() {
			// The seed targets the saved location. An unsaved edit in the field is ignored until
			// the user saves it.
			Path target = MetadataCacheSelection.parse(location.saved());
			if (target == null) {
				showStatus("Enter a store file first.");
				return;
			}
			// The dry-run flag is read when the seed starts, so toggling it while the seed runs
			// does not change whether the follow-up fires.
			boolean dry = form.isDryRun();
			seeder.seed(target, form, () -> {
				refreshStatus(); // the seeded line updates in place on success
				Runnable after = afterSuccess;
				// only a real (non-dry-run) seed runs the pending follow-up, once
				if (after != null && !dry) {
					// The follow-up is cleared before it runs, so it fires at most once even if a
					// later success callback comes in.
					afterSuccess = null;
					after.run();
				}
			});
		}

		/// Puts the seed button into its slot under the seed parameters.
		@Override
		public boolean placeAction(SettingsAction aAction, JButton aButton) {
			if (!ACTION_UPDATE.equals(aAction.id()))
				return false;
			// The button goes into the slot added after the seed parameters, so it appears beneath
			// them.
			actionSlot.add(aButton, BorderLayout.WEST);
			return true;
		}

		@Override
		public void accept(PageRequest aRequest) {
			// offer the store the check used when it differs from the saved one; agreement hides the offer
			afterSuccess = aRequest.afterSuccess();
			Object target = aRequest.target();
			// The target may be a Path or a String. Any other type, or an unparseable String,
			// hides the offer.
			Path judged = target instanceof Path p ? p
					: (target instanceof String s ? MetadataCacheSelection.parse(s) : null);
			Path saved = MetadataCacheSelection.parse(location.saved());
			// The paths are compared after making them absolute and normalized, so a relative path
			// and an absolute path to the same file count as equal. The offer is shown only when
			// both paths parse.
			if (judged != null && saved != null && !judged.toAbsolutePath().normalize().equals(saved.toAbsolutePath().normalize())) {
				offerText.setText("The check used store " + judged + ".");
				// The offer keeps the absolute path, so adopting it does not depend on the working
				// directory.
				offer.putClientProperty("target", judged.toAbsolutePath().toString());
				offer.setVisible(true);
			} else
				offer.setVisible(false);
		}

		@Override
		public void afterSave(Set<SettingsField<?>> aWritten) {
			refreshStatus();
		}

		@Override
		public void left() {
			afterSuccess = null; // leaving the page drops the pending follow-up and the offer
			offer.setVisible(false);
		}

		@Override
		public JComponent component() {
			return layout.component();
		}

		MetadataCacheForm form() {
			return form;
		}

		JPanel offer() {
			return offer;
		}

		@Nullable Runnable afterSuccess() {
			return afterSuccess;
		}
	}
}
