/*
 * Shows the same blocking overlay as its parent, with the status label preset to a view-update
 * message.
 */
package net.ralsania.dataviewer.ui.support;

import net.ralsania.dataviewer.ui.ViewerRootPane;

public class UpdateViewUiSupport extends UpdateUiSupport {


    public UpdateViewUiSupport(ViewerRootPane aVrp) {
        super(aVrp);
        setStatusTextKey("support.update.label.updateView.text");
    }


}
