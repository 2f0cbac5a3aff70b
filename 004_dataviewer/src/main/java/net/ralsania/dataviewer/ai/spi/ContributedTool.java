/*
 * Base for contributed tools, which by default require no features; subclasses override
 * requiredFeatures to declare some.
 */
package net.ralsania.dataviewer.ai.spi;

import java.util.Set;

import net.ralsania.datatable.manager.Feature;
import net.ralsania.dataviewer.ai.tools.AbstractTool;

public abstract class ContributedTool extends AbstractTool {

    public Set<Feature> requiredFeatures() {
        return Set.of();
    }

}
