package net.ralsania.dataviewer.ui.support;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.util.function.Predicate;

import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;

import org.jspecify.annotations.Nullable;

/**
 * Opens an address in the desktop's default application. The desktop is taken
 * per call rather than fixed at startup, and a missing mechanism is treated
 * as ordinary as any runtime error: the caller gets a fallback instead of an
 * abort.
 */
public final class SystemBrowser
{
    private static final System.Logger LOGGER = System.getLogger(
        SystemBrowser.class.getName());

    private static final String MAILTO = "mailto";

    /**
     * Access to the desktop's open actions.
     */
    interface Opener
    {
        boolean isSupported(Desktop.Action aAction);

        void browse(URI aUrl)
            throws IOException;

        void mail(URI aUrl)
            throws IOException;
    }

    /**
     * Receives the text for the visible warning.
     */
    @FunctionalInterface
    interface Notifier
    {
        void show(
            String aTitle,
            String aText);
    }

    private SystemBrowser()
    {
    }

    /**
     * Opens the URI in the default application.
     *
     * @param aUrl address to open; must not be {@code null}
     * @return {@code true}, if the default application accepted the request.
     */
    public static boolean browse(URI aUrl)
    {
        // The desktop is looked up on each call, so a headless or unsupported environment just
        // returns false.
        return browse(aUrl, desktopOrNull());
    }

    /**
     * Opens the URI through the given desktop or logs that no application is
     * available.
     *
     * @param aUrl address to open
     * @param aDesktop desktop API, may be {@code null}
     * @return {@code true}, if the default application accepted the request.
     */
    static boolean browse(URI aUrl, @Nullable Desktop aDesktop)
    {
        // A null desktop becomes a null opener, which open reports as no application available.
        return open(aUrl, aDesktop == null ? null : new Opener()
        {
            @Override
            public boolean isSupported(Desktop.Action aAction)
            {
                return aDesktop.isSupported(aAction);
            }

            @Override
            public void browse(URI aUri)
                throws IOException
            {
                aDesktop.browse(aUri);
            }

            @Override
            public void mail(URI aUri)
                throws IOException
            {
                aDesktop.mail(aUri);
            }
        });
    }

    /**
     * Opens the URI, or shows it with the given caption when the default
     * application does not take it. The warning is shown through the AWT
     * executor.
     *
     * @param aUrl address to open; must not be {@code null}
     * @param aTitle warning title
     * @param aPrompt warning text preceding the address
     * @return {@code true}, if the default application accepted the request.
     */
    public static boolean browseOrShow(
        URI aUrl,
        String aTitle,
        String aPrompt)
    {
        // The warning is passed to the AWT executor, so this can be called from any thread.
        return browseOrShow(
            aUrl, aTitle, aPrompt,
            SystemBrowser::browse,
            (aNoticeTitle, aNoticeText) -> AWTExecutor.E.execute(
                () -> NotificationManager.getInstance().show(
                    NotificationSeverity.WARNING,
                    aNoticeTitle, aNoticeText)));
    }

    /**
     * Tries to open the URI and shows it in the given warning texts when the
     * default application does not take over.
     *
     * @param aUrl address in the caption
     * @param aTitle warning title
     * @param aPrompt warning text preceding the address
     * @param aBrowser tries to open the address
     * @param aNotifier shows the fallback
     * @return {@code true}, if the default application accepted the request.
     */
    static boolean browseOrShow(
        URI aUrl,
        String aTitle,
        String aPrompt,
        Predicate<URI> aBrowser,
        Notifier aNotifier)
    {
        // A false result from the browser leads to the warning; a true result shows nothing.
        if (aBrowser.test(aUrl)) {
            return true;
        }
        aNotifier.show(aTitle, fallbackText(aUrl, aPrompt));
        return false;
    }

    /**
     * Builds the warning text shown when browsing is not possible: the prompt
     * followed by the visible form of the address, which for the
     * '{@code mailto:}' scheme is the bare mail address.
     *
     * @param aUrl the address
     * @param aPrompt the fixed beginning of the warning
     * @return text for the warning window
     */
    public static String fallbackText(URI aUrl, String aPrompt)
    {
        return aPrompt + ":\n" + displayAddress(aUrl);
    }

    /**
     * Visible form of the address in the fallback. Contains the email address instead
     * of the URI wrapper.
     */
    static String displayAddress(URI aUrl)
    {
        // The scheme check ignores case, so "MAILTO:" is treated the same as "mailto:".
        if (MAILTO.equalsIgnoreCase(aUrl.getScheme())) {
            final String address = aUrl.getSchemeSpecificPart();
            return address == null ? aUrl.toString() : address;
        }
        return aUrl.toString();
    }

    /**
     * Opens the URI through the given opener or logs that no application is
     * available.
     *
     * @param aUrl address to open
     * @param aOpener desktop, may be {@code null}
     * @return {@code true}, if the requested API accepted the address.
     */
    static boolean open(
        URI aUrl,
        @Nullable Opener aOpener)
    {
        final boolean mail = MAILTO.equalsIgnoreCase(aUrl.getScheme());
        // A mailto link prefers the mail API; without it the address is
        // handed to the browse API.
        final boolean mailClient = mail && aOpener != null
            && aOpener.isSupported(Desktop.Action.MAIL);
        if (aOpener != null
            && (mailClient || aOpener.isSupported(Desktop.Action.BROWSE)))
        {
            try {
                LOGGER.log(System.Logger.Level.INFO, "Will open {0} in the system application.", aUrl);
                if (mailClient) {
                    aOpener.mail(aUrl);
                }
                else {
                    aOpener.browse(aUrl);
                }
                // True means only that the desktop took the request, not that an application
                // actually opened.
                return true;
            }
            catch (IOException | UnsupportedOperationException
                | SecurityException ex)
            {
                LOGGER.log(System.Logger.Level.WARNING, "Opening the system application failed: " + ex.getMessage(), ex);
            }
        }
        else {
            LOGGER.log(System.Logger.Level.INFO, "No system " + (mail ? "mail client" : "browser")
                + " available; the address must be opened by hand.");
        }
        return false;
    }

    private static @Nullable Desktop desktopOrNull()
    {
        // Checking headless first avoids asking for a desktop where AWT has no display.
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()) {
            return Desktop.getDesktop();
        }
        return null;
    }
}
