/*
 * Wraps a base context so that, under a restricted policy, open tables whose origin is OPAQUE drop
 * out of every table lookup, listing and the focused table, while library, member, UI, origin and
 * metadata calls pass straight to the delegate. The origin of each table is asked of the delegate
 * on every call, so nothing is cached. Under an unrestricted policy every answer is the delegate's
 * own and the hidden count is 0.
 */
package net.ralsania.dataviewer.ai;

import java.io.IOException;
import java.util.List;

import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/**
 * Decorator applying an {@link AiPolicy} over a base {@link ViewerAgentContext}: under a restricted policy it
 * hides opaque tabs from every table lookup, so {@code findOpenTable} answers as if the tab did not exist.
 */
final class PolicyBoundContext implements ViewerAgentContext {

	private final ViewerAgentContext delegate;
	private final AiPolicy policy;

	PolicyBoundContext(final ViewerAgentContext aDelegate, final AiPolicy aPolicy) {
		this.delegate = aDelegate;
		this.policy = aPolicy;
	}

	@Override
	public List<IDataTableLibraryRef> openLibraries() {
		return this.delegate.openLibraries();
	}

	@Override
	public @Nullable IDataTableLibraryRef findLibrary(final @Nullable String aName) {
		return this.delegate.findLibrary(aName);
	}

	@Override
	public @Nullable ILibraryMemberRef findMember(final @Nullable String aLibrary, final @Nullable String aTable)
			throws IOException {
		return this.delegate.findMember(aLibrary, aTable);
	}

	@Override
	public @Nullable IDataTableRef findOpenTable(final @Nullable String aLibrary, final @Nullable String aTable) {
		// Goes through this class's filtered list, so the result is the first reachable match or
		// null when none is left.
		for (final IDataTableRef ref : findOpenTables(aLibrary, aTable)) {
			if (reachable(ref) != null) {
				return ref;
			}
		}
		return null;
	}

	@Override
	public List<IDataTableRef> findOpenTables(final @Nullable String aLibrary, final @Nullable String aTable) {
		final List<IDataTableRef> all = this.delegate.findOpenTables(aLibrary, aTable);
		// Unrestricted returns the delegate's list itself; restricted returns a new unmodifiable
		// list of only the reachable refs.
		return this.policy.restricted() ? all.stream().filter(r -> reachable(r) != null).toList() : all;
	}

	@Override
	public List<IDataTableRef> openTables() {
		final List<IDataTableRef> all = this.delegate.openTables();
		if (!this.policy.restricted()) {
			return all;
		}
		// an opaque tab is unreachable under a restricted policy, so it is left out of the listing
		return all.stream().filter(r -> this.delegate.origin(r) != TabOrigin.OPAQUE).toList();
	}

	@Override
	public int inaccessibleTableCount() {
		if (!this.policy.restricted()) {
			return 0;
		}
		// Counts exactly the tabs openTables leaves out; with 5 open tabs, 2 of them opaque,
		// openTables gives 3 and this gives 2.
		return (int) this.delegate.openTables().stream().filter(r -> this.delegate.origin(r) == TabOrigin.OPAQUE).count();
	}

	@Override
	public @Nullable IDataTableRef focusedTable() {
		// A focused opaque tab reads as no focused table under a restricted policy.
		return reachable(this.delegate.focusedTable());
	}

	@Override
	public AgentUiBridge ui() {
		return this.delegate.ui();
	}

	@Override
	public AiPolicy policy() {
		return this.policy;
	}

	@Override
	public TabOrigin origin(final IDataTableRef aRef) {
		return this.delegate.origin(aRef);
	}

	@Override
	public void noteMetadataNamed(final IDataTableRef aRef) {
		this.delegate.noteMetadataNamed(aRef);
	}

	/**
	 * Null stays null; otherwise a ref is withheld only when the policy is restricted and its
	 * origin is OPAQUE.
	 */
	private @Nullable IDataTableRef reachable(final @Nullable IDataTableRef aRef) {
		if (aRef == null || !this.policy.restricted()) {
			return aRef;
		}
		return this.delegate.origin(aRef) == TabOrigin.OPAQUE ? null : aRef;
	}
}
