package net.ralsania.dataviewer.ui.notification;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import javax.swing.Icon;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;

/**
 * Display descriptor for a single notification.
 *
 * <p>Use {@link #builder()} to construct instances.
 */
@Builder
@Getter
public class Notification
{
    @NonNull private final NotificationSeverity severity;

    private final @Nullable Icon icon;

    @NonNull private final String title;

    @NonNull private final String text;

    private final @Nullable Duration timeout;

    /**
     * Optional exception attached to the notification.
     */
    private final @Nullable Throwable exception;

    /**
     * Optional handler for clicks on the notification.
     */
    private final @Nullable Runnable onClick;

    /**
     * Defaults to an immutable empty list, so a notification with no actions still has a non-null
     * list.
     */
    @Builder.Default @NonNull private final List<NotificationAction> actions = List.of();

    /**
     * The default is evaluated when each instance is built, so a notification records its build
     * time unless a timestamp is supplied explicitly.
     */
    @Builder.Default private final LocalDateTime timestamp = LocalDateTime.now();

    /**
     * Returns the effective timeout: the explicit value if set, or a per-severity default.
     */
    public Duration getEffectiveTimeout()
    {
        if (timeout != null)
            return timeout;

        // ERROR defaults to a zero duration, while INFO and WARNING fall back to 5 and 8 seconds.
        return switch (severity)
        {
            case INFO -> Duration.ofSeconds(5);
            case WARNING -> Duration.ofSeconds(8);
            case ERROR -> Duration.ZERO;
        };
    }
}
