package net.ralsania.dataviewer.ui.databricks;

import java.util.Set;

import net.ralsania.dataviewer.ext.Availability;
import net.ralsania.dataviewer.ext.BuiltInExtensions;
import net.ralsania.dataviewer.ext.ExtensionContext;
import net.ralsania.dataviewer.ext.UiExtension;

/**
 * The {@code databricks} Add-on's UI contribution, installed through {@link DatabricksUi}. It is available only
 * while the Add-on's data-side provider class can be loaded.
 *
 * @see DatabricksUi
 */
public final class DatabricksUiExtension implements UiExtension {

	/** The data-side class whose presence marks the {@code databricks} Add-on as on the classpath. */
	static final String PROVIDER_CLASS = "net.ralsania.datatable.provider.databricks.DatabricksLibrarySupplier";

	@Override
	public String id() {
		return BuiltInExtensions.DATABRICKS.id();
	}

	@Override
	public String configKey() {
		return BuiltInExtensions.DATABRICKS.configKey();
	}

	@Override
	public String name() {
		return BuiltInExtensions.DATABRICKS.displayName();
	}

	@Override
	public int order() {
		// Ordering position among the UI extensions; changing it moves where this one sorts.
		return 10;
	}

	@Override
	public Set<String> uriSchemes() {
		return BuiltInExtensions.DATABRICKS.schemes();
	}

	@Override
	public Availability availability() {
		// Checked through this class's own loader, so the extension counts as available only when
		// the data-side class is visible from the loader that loaded this UI class.
		return Availability.ofClass(PROVIDER_CLASS, DatabricksUiExtension.class.getClassLoader());
	}

	@Override
	public void install(ExtensionContext aContext) {
		DatabricksUi.installInto(aContext);
	}
}
