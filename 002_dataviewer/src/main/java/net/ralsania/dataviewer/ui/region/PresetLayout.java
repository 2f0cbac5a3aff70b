package net.ralsania.dataviewer.ui.region;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ralsania.dataviewer.ui.region.persist.LayoutLeaf;
import net.ralsania.dataviewer.ui.region.persist.LayoutNode;
import net.ralsania.dataviewer.ui.region.persist.LayoutSplit;
import net.ralsania.dataviewer.ui.region.persist.RegionState;
import net.ralsania.dataviewer.ui.region.persist.ViewDescriptor;
import net.ralsania.dataviewer.ui.region.persist.WindowLayout;

/**
 * Preset window layouts, modeled as an enum. Each constant builds a fresh,
 * fully-populated {@link WindowLayout}; constants that reference the
 * {@code chat} view kind carry it as data.
 */
public enum PresetLayout {

	/** The default three-region layout. */
	RESET_DEFAULT {
		@Override
		public WindowLayout buildLayout() {
			// Shares its layout with CHAT_RIGHT; changing the helper changes both presets.
			return buildDefaultThreeRegion();
		}
	},

	/** Navigator + editor without a chat region. */
	CLASSIC_NO_AI {
		@Override
		public WindowLayout buildLayout() {
			// Each call makes new random names, so two builds of the same preset never share
			// region keys.
			String navName = freshName();
			String edName = freshName();
			LayoutNode nav = LayoutLeaf.builder().name(navName).role(RegionRole.NAVIGATOR).weight(0.2).build();
			LayoutNode ed = LayoutLeaf.builder().name(edName).role(RegionRole.EDITOR).weight(0.8).build();
			// row(true) places navigator and editor side by side with widths split 0.2 to 0.8.
			LayoutSplit root = LayoutSplit.builder().row(true).weight(1.0).children(List.of(nav, ed)).build();
			Map<String, RegionState> regions = new LinkedHashMap<>();
			// The region map is keyed by leaf name, so each leaf name must also be a map key for
			// its region to get views.
			regions.put(navName, RegionState.builder().views(List.of(ViewDescriptor.builder().kind(VIEW_LIBRARY).id(VIEW_LIBRARY).build())).selected(0).build());
			// The editor region starts with no views while selected is still 0.
			regions.put(edName, RegionState.builder().views(List.of()).selected(0).build());
			return WindowLayout.builder().primary(true).root(root).regions(regions).build();
		}
	},

	/** The default three-region layout with the chat view in the right column. */
	CHAT_RIGHT {
		@Override
		public WindowLayout buildLayout() {
			return buildDefaultThreeRegion();
		}
	},

	/** Navigator + editor columns with a chat view stacked beneath the editor. */
	CHAT_BOTTOM {
		@Override
		public WindowLayout buildLayout() {
			String navName = freshName();
			String edName = freshName();
			String infoName = freshName();
			LayoutNode nav = LayoutLeaf.builder().name(navName).role(RegionRole.NAVIGATOR).weight(0.2).build();
			LayoutNode ed = LayoutLeaf.builder().name(edName).role(RegionRole.EDITOR).weight(0.7).build();
			LayoutNode info = LayoutLeaf.builder().name(infoName).role(RegionRole.INFO).weight(0.3).build();
			// row(false) stacks the editor above the chat region, heights split 0.7 to 0.3, unlike
			// the default layout where they sit side by side.
			LayoutSplit right = LayoutSplit.builder().row(false).weight(0.8).children(List.of(ed, info)).build();
			LayoutSplit root = LayoutSplit.builder().row(true).weight(1.0).children(List.of(nav, right)).build();
			Map<String, RegionState> regions = new LinkedHashMap<>();
			regions.put(navName, RegionState.builder().views(List.of(ViewDescriptor.builder().kind(VIEW_LIBRARY).id(VIEW_LIBRARY).build())).selected(0).build());
			regions.put(edName, RegionState.builder().views(List.of()).selected(0).build());
			regions.put(infoName, RegionState.builder().views(List.of(ViewDescriptor.builder().kind(CHAT_KIND).id(CHAT_KIND).build())).selected(0).build());
			return WindowLayout.builder().primary(true).root(root).regions(regions).build();
		}
	};

	/**
	 * The library view uses its kind as its id, as does the chat view.
	 */
	private static final String VIEW_LIBRARY = "library";
	/** The chat view kind, present in the preset data. */
	public static final String CHAT_KIND = "chat";
	/*
	 * The view kinds a preset may reference before a factory for them has been registered.
	 */
	public static final Set<String> OPTIONAL_KINDS = Set.of(CHAT_KIND);

	/**
	 * @return a fresh layout document; region names are random per call
	 */
	public abstract WindowLayout buildLayout();

	private static WindowLayout buildDefaultThreeRegion() {
		String navName = freshName();
		String edName = freshName();
		String infoName = freshName();
		LayoutNode nav = LayoutLeaf.builder().name(navName).role(RegionRole.NAVIGATOR).weight(0.2).build();
		LayoutNode ed = LayoutLeaf.builder().name(edName).role(RegionRole.EDITOR).weight(0.7).build();
		LayoutNode info = LayoutLeaf.builder().name(infoName).role(RegionRole.INFO).weight(0.3).build();
		// row(true) puts editor and info side by side inside the right column, which takes 0.8 of
		// the width next to the 0.2 navigator.
		LayoutSplit right = LayoutSplit.builder().row(true).weight(0.8).children(List.of(ed, info)).build();
		LayoutSplit root = LayoutSplit.builder().row(true).weight(1.0).children(List.of(nav, right)).build();
		Map<String, RegionState> regions = new LinkedHashMap<>();
		regions.put(navName, RegionState.builder().views(List.of(ViewDescriptor.builder().kind(VIEW_LIBRARY).id(VIEW_LIBRARY).build())).selected(0).build());
		regions.put(edName, RegionState.builder().views(List.of()).selected(0).build());
		regions.put(infoName, RegionState.builder().views(List.of(ViewDescriptor.builder().kind(CHAT_KIND).id(CHAT_KIND).build())).selected(0).build());
		return WindowLayout.builder().primary(true).root(root).regions(regions).build();
	}

	private static String freshName() {
		// Eight hex characters of a random UUID give about four billion names, so a clash between
		// regions is unlikely but not impossible.
		return "region-" + UUID.randomUUID().toString().substring(0, 8);
	}
}
