package net.ralsania.dataviewer.ui.config;

import java.util.Optional;

import net.ralsania.config.ConfigElement;
import net.ralsania.config.StringConfigElement;

import org.jspecify.annotations.Nullable;

/**
 * Maps a configuration element to the UI notion of an editable field: a field is editable
 * only when its element is writable (a system property reads {@code -Dname=...} or an
 * environment variable reads {@code NAME=...} from the launch environment; an administrator
 * lock forbids any change).
 */
public final class FieldLock
{

	public static final String ADMIN_REASON = "Set by your administrator";

	private FieldLock()
	{
		// utility
	}

	/**
	 * The reason an element cannot be edited, or empty when it is editable.
	 */
	public static Optional<String> reason(ConfigElement<?> aElement)
	{
		// Only non-writable elements get a reason; the switch below then covers every source.
		if (aElement.isWritable())
		{
			return Optional.empty();
		}
		return Optional.of(
				switch (aElement.getSource())
				{
					case LOCKED -> ADMIN_REASON;
					case SYSTEM_PROPERTY -> "Set by -D" + aElement.getSystemPropertyName();
					case ENVIRONMENT -> "Set by environment variable " + aElement.getEnvVarName();
					case USER, GLOBAL, DEFAULT -> "Not editable";
				});
	}

	/**
	 * Stores the widget text into a string element using the conventional text-widget rules:
	 * a blank value clears the override (rather than blanking the setting).
	 */
	public static void storeText(StringConfigElement aElement, @Nullable String aText)
	{
		storeText(aElement, aText, null);
	}

	/**
	 * Stores the widget text into a string element using the conventional text-widget rules:
	 * a blank value clears the override (rather than blanking the setting). When
	 * <code>aShownDefault</code> is the value the widget was pre-filled with as a mere hint
	 * (because the workspace holds no override and there is no configured default), its
	 * untouched echo is dropped rather than recorded: showing the resolved default must never
	 * silently create an override.
	 */
	public static void storeText(StringConfigElement aElement, @Nullable String aText,
			@Nullable String aShownDefault)
	{
		// Read-only elements are left unchanged, and no error is raised.
		if (!aElement.isWritable())
		{
			return;
		}
		// The pre-filled hint is dropped only when no fallback value exists. If a fallback exists,
		// an identical value is stored as an explicit override.
		boolean shownDefault = aShownDefault != null
				&& aShownDefault.equals(aText)
				&& aElement.getFallbackValue().isEmpty();
		// A blank value removes the override and does not store an empty string.
		if (aText == null || aText.isBlank() || shownDefault)
		{
			aElement.remove();
		}
		else
		{
			aElement.set(aText);
		}
	}

}
