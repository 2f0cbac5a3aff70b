package net.ralsania.dataviewer.ui.widgets;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A properties bundle read from a stream whose missing keys fall back to a parent bundle set by the caller.
 */
public class ChainedResourceBundle extends PropertyResourceBundle {

    public ChainedResourceBundle(InputStream aStream) throws IOException {
        super(aStream);
    }

    @Override
    public void setParent(ResourceBundle aParent) {
        // Widens ResourceBundle's protected method to public so callers can attach the fallback
        // bundle.
        super.setParent(aParent);
    }
}
