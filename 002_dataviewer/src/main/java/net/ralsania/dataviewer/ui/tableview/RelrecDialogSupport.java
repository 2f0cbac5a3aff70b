package net.ralsania.dataviewer.ui.tableview;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.MergeTableNaming;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.merge.RelrecLinks;
import net.ralsania.dataviewer.ssl.TlsTrust;
import net.ralsania.dataviewer.ssl.TrustOperation;

import org.jspecify.annotations.Nullable;

/**
 * GUI-side support for merging SDTM RELREC relationships: determines the merge standard of a table, loads the
 * RELREC table beside a table and builds the list of relationships the user can select.
 */
public final class RelrecDialogSupport {
	/**
	 * Logger.
	 */
	private static final System.Logger LOGGER = System.getLogger(RelrecDialogSupport.class.getName());

	private RelrecDialogSupport() {
		// Prevent instantiation
	}

	/**
	 * Determines the merge standard of a data table via its manager.
	 *
	 * @param aTable Data table's ref.
	 * @return The merge standard; {@link MergeStandard#UNKNOWN} if the library metadata cannot be read.
	 */
	public static MergeStandard standardOf(IDataTableRef aTable) {
		try {
			// Runtime failures are caught along with I/O errors, so any library that cannot be
			// read only downgrades to UNKNOWN instead of stopping the dialog.
			return aTable.getManager().getMergeStandardOfTable(aTable);
		} catch (IOException | RuntimeException aException) { // NOSONAR Unreadable library metadata
			// no merge standard: it is inferred; log for diagnosis
			LOGGER.log(System.Logger.Level.INFO,
					"Cannot read the metadata of the library of {0} ({1}): the merge standard is inferred.",
					aTable.getName(), aException.toString());
			return MergeStandard.UNKNOWN;
		}
	}

	/**
	 * The RELREC relationships for the merge dialog: the selectable ones and the skipped mixed ones.
	 *
	 * @param selectable The selectable relationships.
	 * @param mixedSkipped The rdomains of the skipped mixed relationships.
	 */
	public record RelrecDomainScan(List<RelrecMergeSpec.Item> selectable, List<String> mixedSkipped) {
		/**
		 * Canonical constructor keeping the lists immutable.
		 */
		public RelrecDomainScan {
			// List.copyOf rejects null lists and null elements, and the caller's lists can still
			// change without affecting the scan.
			selectable = List.copyOf(selectable);
			mixedSkipped = List.copyOf(mixedSkipped);
		}

		/**
		 * Scan result for an absent RELREC table.
		 *
		 * @return Empty result.
		 */
		public static RelrecDomainScan empty() {
			return new RelrecDomainScan(List.of(), List.of());
		}
	}

	/**
	 * Scans the RELREC table without a primary dataset and with an unknown merge standard.
	 *
	 * @param aRelrec RELREC table.
	 * @param aPrimaryDomain Domain of the source table, or null.
	 * @return The selectable and the skipped relationships.
	 */
	static RelrecDomainScan scan(IDataTable aRelrec, @Nullable String aPrimaryDomain) {
		// With no dataset, the scan can match by domain only.
		return scan(aRelrec, aPrimaryDomain, null, MergeStandard.UNKNOWN);
	}

	/**
	 * Builds the pre-selection of the merge dialog: the selectable relationships of the RELREC table to the domain
	 * of the source table.
	 *
	 * @param aRelrec RELREC table.
	 * @param aPrimaryDomain Domain of the source table, or null.
	 * @return The relationships as merge items for the dialog.
	 */
	static List<RelrecMergeSpec.Item> listRelationships(IDataTable aRelrec, String aPrimaryDomain) {
		// Skipped mixed relationships are dropped here; the full scan is needed to report them.
		return scan(aRelrec, aPrimaryDomain).selectable();
	}

	/**
	 * Loads the RELREC table that is the sibling of the given table.
	 *
	 * @param aDtm Data table manager.
	 * @param aBaseUri URI of the table.
	 * @return The RELREC table.
	 * @throws IOException RELREC could not be loaded.
	 */
	public static IDataTable loadRelrecBeside(IDataTableManager aDtm, URI aBaseUri) throws IOException {
		// RELREC is looked up as a sibling of the table under the name "RELREC".
		URI lRelrecUri = MergeTableNaming.sibling(aBaseUri, "RELREC");
		// the RELREC sibling is loaded within a TLS trust operation for its own URI
		try (TrustOperation op = TlsTrust.beginOperation(lRelrecUri)) {
			return aDtm.getDataTable(aDtm.getDataTableRef(lRelrecUri, null));
		}
	}

	/**
	 * Scans the RELREC table for the relationships of the source table.
	 *
	 * @param aRelrec RELREC table.
	 * @param aPrimaryDomain Domain of the source table, or null.
	 * @param aPrimaryDataset Dataset of the source table, or null.
	 * @param aStandard Merge standard of the source table.
	 * @return The selectable and the skipped relationships.
	 */
	public static RelrecDomainScan scan(IDataTable aRelrec, @Nullable String aPrimaryDomain,
			@Nullable String aPrimaryDataset, MergeStandard aStandard) {
		RelrecLinks.RelrecScan lScan = RelrecLinks.scan(aRelrec, aPrimaryDomain, aPrimaryDataset, aStandard);
		List<RelrecMergeSpec.Item> lSelectable = new ArrayList<>();
		for (String lRdomain : lScan.selectable()) {
			// Each selectable rdomain becomes an item with only its rdomain set, in the order the
			// scan returns them.
			lSelectable.add(RelrecMergeSpec.Item.builder().rdomain(lRdomain).build());
		}
		return new RelrecDomainScan(lSelectable, lScan.mixedSkipped());
	}
}
