package net.ralsania.dataviewer.ui.notification;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * An action button rendered in a notification's action bar.
 *
 * @param label              button label text
 * @param run                action to execute when the button is clicked
 * @param reasonDisabled     supplier of the reason the action is disabled,
 *                           or {@code null} when it is enabled
 * @param closesNotification whether the notification is closed after
 *                           calling {@link #run()}
 */
public record NotificationAction(String label,
        Runnable run,
        Supplier<@Nullable String> reasonDisabled,
        boolean closesNotification)
{
    /**
     * Convenience factory for always-enabled actions.
     */
    public static NotificationAction always(final String aLabel, final Runnable aRun, final boolean aClosesNotification)
    {
        // The supplier always returns null, which marks the action as permanently enabled.
        return new NotificationAction(aLabel, aRun, () -> null, aClosesNotification);
    }
}
