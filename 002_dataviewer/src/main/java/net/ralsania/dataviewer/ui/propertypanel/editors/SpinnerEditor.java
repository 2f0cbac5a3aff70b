package net.ralsania.dataviewer.ui.propertypanel.editors;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

/**
 * Integer-setting editor: a {@link JSpinner} bounded by the property's {@code minValue}/{@code maxValue} when declared, defaulting to an effectively unbounded range otherwise, and seeded with the property's declared {@code defaultValue} (falling back to the lower bound). Bounds are normalized so a {@code minValue > maxValue} declaration cannot construct an invalid no-range model. {@link #getValue()} returns the decimal integer string; an unparsable starting value falls back to the declared default, then the lower bound.
 */
public final class SpinnerEditor implements PropertyEditor {
	private final Property property;
	private final JSpinner spinner;

	/**
	 * @param aProperty
	 *            the property being edited
	 * @param aInitialValue
	 *            the persisted value (a decimal integer, or empty to fall back to the declared default then the bound)
	 */
	public SpinnerEditor(Property aProperty, String aInitialValue) {
		property = aProperty;
		// A missing bound becomes the full long range, so an undeclared bound never limits the
		// spinner.
		long declaredMin = aProperty.minValue() != null ? aProperty.minValue().longValue() : Long.MIN_VALUE;
		long declaredMax = aProperty.maxValue() != null ? aProperty.maxValue().longValue() : Long.MAX_VALUE;
		/*
		 * Normalize so min <= max: a descriptor declaring min > max would otherwise construct a SpinnerNumberModel with initial > max, which throws IllegalArgumentException.
		 */
		long min = Math.min(declaredMin, declaredMax);
		long max = Math.max(declaredMin, declaredMax);
		/*
		 * Seed from the persisted value, else the declared default, else the lower bound, then clamp into the range the SpinnerNumberModel requires.
		 */
		long value = clamp(parseOr(aInitialValue, parseOr(aProperty.defaultValue(), min)), min, max);
		// All four model arguments are Long, so the spinner value stays a Long and getValue prints
		// a plain decimal integer.
		spinner = new JSpinner(new SpinnerNumberModel(Long.valueOf(value), Long.valueOf(min), Long.valueOf(max), Long.valueOf(1L)));
		spinner.setToolTipText(aProperty.description());
		// The "0" pattern shows plain digits with no grouping separators, so the text the user
		// sees parses back as the stored value.
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "0"));
	}

	@Override
	public JComponent getComponent() {
		return spinner;
	}

	@Override
	public String getValue() {
		Object value = spinner.getValue();
		// Long.toString gives the decimal form, for example "-42".
		return value != null ? value.toString() : "";
	}

	@Override
	public Property getProperty() {
		return property;
	}

	/**
	 * @return the long parsed from the supplied string, or the fallback when blank or unparsable
	 */
	private static long parseOr(String aValue, long aFallback) {
		if (aValue == null || aValue.isBlank()) {
			return aFallback;
		}
		try {
			// Surrounding whitespace is trimmed, but a decimal point or a value outside the long
			// range fails and falls back.
			return Long.parseLong(aValue.trim());
		} catch (NumberFormatException e) {
			return aFallback;
		}
	}

	/**
	 * Constrains the value to the closed interval [min, max].
	 *
	 * @param aValue
	 *            the candidate value
	 * @param aMin
	 *            the inclusive lower bound
	 * @param aMax
	 *            the inclusive upper bound
	 * @return the value clamped into the range
	 */
	private static long clamp(long aValue, long aMin, long aMax) {
		// Assumes aMin <= aMax, which the constructor guarantees by normalizing first. Example:
		// clamp(15, 0, 10) is 10.
		return Math.min(Math.max(aValue, aMin), aMax);
	}
}
