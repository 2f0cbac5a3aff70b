/*
 * Blocks data transfer for any component that uses this handler: both canImport overloads refuse
 * every drop or paste, and createTransferable yields nothing to copy or drag.
 */
package net.ralsania.dataviewer.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.jspecify.annotations.Nullable;

public class NoTransferHandler extends TransferHandler {

    private static final long serialVersionUID = -4888880711961559815L;

    public NoTransferHandler() {
    }

    @Override
    public boolean canImport(JComponent aComp, DataFlavor[] aTransferFlavors) {
        return false;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport aSupport) {
        return false;
    }

    @Override
    protected @Nullable Transferable createTransferable(JComponent aC) {
        return null;
    }
}
