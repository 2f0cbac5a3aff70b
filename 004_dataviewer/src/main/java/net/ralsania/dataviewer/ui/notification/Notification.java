package net.ralsania.dataviewer.ui.notification;

import java.time.Duration;
import java.time.LocalDateTime;

import javax.swing.Icon;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;

/**
 * Immutable notification value object.
 *
 * Use the generated builder:
 * <pre>
 *   Notification.builder()
 *       .severity(NotificationSeverity.WARNING)
 *       .title("My Title")
 *       .text("Something happened.")
 *       .timeout(Duration.ofSeconds(10))
 *       .build();
 * </pre>
 */
@Builder
@Getter
public class Notification {

  /**
   * Lombok NonNull makes the generated builder throw on a null severity, title or text at build
   * time.
   */
  @NonNull
  private final NotificationSeverity severity;
  private final @Nullable Icon icon;
  @NonNull
  private final String title;
  @NonNull
  private final String text;

  /**
   * Custom timeout duration. When null, defaults to 5 seconds (INFO),
   * 8 seconds (WARNING) or no timeout (ERROR).
   */
  private final @Nullable Duration timeout;

  /**
   * Optional exception associated with the notification.
   */
  private final @Nullable Throwable exception;

  /** Optional action performed when the notification is clicked. */
  private final @Nullable Runnable onClick;

  /**
   * Each built notification gets the time of its build unless the builder sets one explicitly.
   */
  @Builder.Default
  private final LocalDateTime timestamp = LocalDateTime.now();

  /**
   * Returns the effective timeout duration. Returns {@link Duration#ZERO}
   * (meaning no auto-timeout) for {@link NotificationSeverity#ERROR}.
   */
  public Duration getEffectiveTimeout() {
    // An explicit timeout always wins, even Duration.ZERO, which turns off auto-timeout for INFO
    // or WARNING too.
    if (timeout != null) {
      return timeout;
    }
    return switch (severity) {
      case ERROR -> Duration.ZERO;
      case INFO -> Duration.ofSeconds(5);
      case WARNING -> Duration.ofSeconds(8);
    };
  }
}
