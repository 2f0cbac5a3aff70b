package net.ralsania.dataviewer.ui.tableview;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.ralsania.datatable.manager.UnmappedValues;

/**
 * "Show Unmapped Values": listing of the distinct raw values of a column that are not mapped by its format. Building the listing ({@link #listing}) is kept apart
 * from presenting it ({@link #show}), which goes through a replaceable presenter.
 */
public final class UnmappedValuesDialog
{
	/** Maximum number of distinct unmapped values to request for a listing. */
	public static final int LIMIT = 1000;

	/**
	 * Pure result for {@link #listing}.
	 *
	 * @param title		dialog title, carrying the column name
	 * @param text		the dialog body text (plain or an explicit no-unmapped-values verdict)
	 * @param count		distinct unmapped values found (the listed prefix if {@code truncated})
	 * @param truncated	the list of values was cut off
	 */
	public record Listing(String title, String text, int count, boolean truncated)
	{
	}

	/** Presents a listing; replaceable via {@link #setPresenter}. */
	private static volatile BiConsumer<Component, Listing> presenter = UnmappedValuesDialog::present;

	private UnmappedValuesDialog()
	{
	}

	/**
	 * Build the listing for one column's unmapped values: the distinct raw strings one per line, or an explicit verdict that every value maps, with the truncation
	 * notice when the list of values was cut off.
	 *
	 * @param aColumn	active column name
	 * @param aValues	unmapped values of that column
	 * @return listing
	 */
	public static Listing listing(String aColumn, UnmappedValues aValues)
	{
		List<String> values = aValues.values();
		StringBuilder text = new StringBuilder();

		// An empty list produces an explicit verdict that every value is mapped, rather than an
		// empty body.
		if (values.isEmpty())
			text.append("Every value of ").append(aColumn).append(" is mapped by its format.");
		else
		{
			// When truncated the count gets a "+" and the noun stays plural even for one value,
			// e.g. "1000+ distinct values".
			text.append(values.size()).append(aValues.truncated() ? "+ " : " ").append("distinct value")
					.append(values.size() == 1 && !aValues.truncated() ? "" : "s").append(" of ").append(aColumn)
					.append(aValues.truncated() ? " not mapped by its format (the first " + values.size() + " listed):" : " not mapped by its format:").append('\n');
			for (String v : values)
				text.append('\n').append(v);
			if (aValues.truncated())
				text.append("\n\n\u2026 more than ").append(values.size()).append(" distinct unmapped values; the list is cut here.");
		}

		// Count is the number of listed values, which equals LIMIT-sized prefixes only when
		// truncated.
		return new Listing("Unmapped Values \u2014 " + aColumn, text.toString(), values.size(), aValues.truncated());
	}

	/**
	 * Show the listing through the swappable {@link #presenter}.
	 *
	 * @param aParent	parent component ({@code null} = screen centre)
	 * @param aListing	listing to present
	 */
	public static void show(Component aParent, Listing aListing)
	{
		// The presenter field is volatile, so a replacement set from another thread is seen here.
		presenter.accept(aParent, aListing);
	}

	/** Replace the presenter of listings; {@code null} restores the real dialog. */
	static void setPresenter(BiConsumer<Component, Listing> aPresenter)
	{
		// Null resets to the real dialog, so a caller restoring state never leaves a null
		// presenter behind.
		presenter = aPresenter != null ? aPresenter : UnmappedValuesDialog::present;
	}

	/** The real dialog: a read-only scrollable text area in an information message dialog. */
	private static void present(Component aParent, Listing aListing)
	{
		JTextArea area = new JTextArea(aListing.text(), 20, 48);
		area.setEditable(false);
		area.setLineWrap(false);

		JScrollPane scroll = new JScrollPane(area);
		// The fixed preferred size keeps a long listing from growing the option pane beyond 520 by
		// 360.
		scroll.setPreferredSize(new Dimension(520, 360));

		JOptionPane.showMessageDialog(aParent, scroll, aListing.title(), JOptionPane.INFORMATION_MESSAGE);
	}
}
