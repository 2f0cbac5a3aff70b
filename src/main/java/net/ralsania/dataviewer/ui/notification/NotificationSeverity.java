package net.ralsania.dataviewer.ui.notification;

import java.awt.Color;

import lombok.Getter;

/**
 * Severity of a {@link Notification}, with the colours its popup is painted in.
 */
@Getter
public enum NotificationSeverity
{
    INFO(new Color(0x1E88E5), new Color(0xE8F1FB)),
    WARNING(new Color(0xF9A825), new Color(0xFFF6E0)),
    ERROR(new Color(0xD32F2F), new Color(0xFCEAEA));

    private final Color accentColor;
    private final Color backgroundColor;
    /**
     * Every severity uses the same text colour; only the accent and background colours differ.
     */
    private final Color textColor = new Color(0x202020);

    NotificationSeverity(Color aAccentColor, Color aBackgroundColor)
    {
        accentColor = aAccentColor;
        backgroundColor = aBackgroundColor;
    }
}
