/*
 * Builds Swing menu bars, toolbars and other menu containers from a JSON description. Every input
 * form runs down the same chain: a URL or File opens a stream, and the stream is parsed into a
 * JsonNode. The node is then bound to a MenuElement tree, which the IMenuComponentAdded turns into
 * components, first the root with no parent and then the children recursively. Action and slot
 * providers must be set on the default adder before building, or action-based items are skipped.
 * Entry points taking a URL, File or stream log failures and return null instead of throwing.
 */
package net.ralsania.dataviewer.ui.menus;

import static java.lang.System.Logger.Level.WARNING;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.menus.elements.MenuElement;
import net.ralsania.dataviewer.ui.menus.elements.MenuElementType;

import org.jspecify.annotations.Nullable;

/// This class creates menus from JSON.

public final class RalsaniaMenuFactory {

    private static final System.Logger LOGGER = System.getLogger(RalsaniaMenuFactory.class.getName());

    /**
     * Package-private fields with Lombok accessors. Replacing the adder after construction makes
     * setActionProvider and setSlotProvider throw unless the new adder is a
     * DefaultMenuComponentAdded.
     */
    @Getter @Setter ObjectMapper mapper;
    @Getter @Setter IMenuComponentAdded componentAdder;

    public RalsaniaMenuFactory() {
        this(null, null);
    }

    /**
     * Null arguments fall back to a plain ObjectMapper and a DefaultMenuComponentAdded. The
     * no-argument constructor therefore yields a factory that is ready except for its providers.
     */
    public RalsaniaMenuFactory( @Nullable ObjectMapper aMapper,
                             @Nullable IMenuComponentAdded aComponentAdder ) {
        this.mapper = aMapper != null ? aMapper : createDefaultMapper();
        this.componentAdder = aComponentAdder != null ? aComponentAdder : createDefaultMenuComponentAdded();
    }

    /// @return new instance of an object mapper.
    ObjectMapper createDefaultMapper() {
        return new ObjectMapper();
    }

    /// @return new instance of a {@link DefaultMenuComponentAdded} to create the actual menu components.
    IMenuComponentAdded createDefaultMenuComponentAdded() {
        return new DefaultMenuComponentAdded();
    }

    public ObjectMapper getObjectMapper() {
        return this.mapper;
    }

    /**
     * Works only with the default adder, since the IMenuComponentAdded interface offers no place
     * to store the provider. Any other adder makes the call throw.
     */
    public void setActionProvider( IActionProvider aActionProvider ) {
        if (this.componentAdder instanceof DefaultMenuComponentAdded dmca) {
            dmca.setActionProvider(aActionProvider);
        }
        else {
            throw new IllegalStateException("Current component adder is not a DefaultMenuComponentAdded. Can't set action provider.");
        }
    }

    public void setSlotProvider( DefaultMenuComponentAdded.ISlotProvider aSlotProvider ) {
        if (this.componentAdder instanceof DefaultMenuComponentAdded dmca) {
            dmca.setSlotProvider(aSlotProvider);
        }
        else {
            throw new IllegalStateException("Current component adder is not a DefaultMenuComponentAdded. Can't set slot provider.");
        }
    }

    /**
     * Binds the JSON to a MenuElement without creating components. Unlike createMenuFrom, it lets
     * IO and parse errors propagate.
     */
    public MenuElement readElement( File aFile ) throws IOException {
        return this.mapper.readValue(aFile, MenuElement.class);
    }

    public @Nullable JToolBar createToolBarFrom( File aFile ) {
        return createMenuFrom(aFile, JToolBar.class);
    }

    public @Nullable JToolBar createToolBarFrom( URL aUrl ) {
        return createMenuFrom(aUrl, JToolBar.class);
    }

    public @Nullable JToolBar createToolBarFrom( InputStream aStream ) {
        return createMenuFrom(aStream, JToolBar.class);
    }

    public @Nullable JToolBar createToolBarFrom( MenuElement aElement ) {
        return createMenuFrom(aElement, JToolBar.class);
    }

    public @Nullable JMenuBar createMenuBarFrom( File aFile ) {
        return createMenuFrom(aFile, JMenuBar.class);
    }

    public @Nullable JMenuBar createMenuBarFrom( URL aUrl ) {
        return createMenuFrom(aUrl, JMenuBar.class);
    }

    public @Nullable JMenuBar createMenuBarFrom( InputStream aStream ) {
        return createMenuFrom(aStream, JMenuBar.class);
    }

    public @Nullable JMenuBar createMenuBarFrom( MenuElement aElement ) {
        return createMenuFrom(aElement, JMenuBar.class);
    }

    public @Nullable Container createMenuFrom( URL aUrl ) {
        return createMenuFrom(aUrl, Container.class);
    }

    public @Nullable Container createMenuFrom( File aFile ) {
        return createMenuFrom(aFile, Container.class);
    }

    public @Nullable Container createMenuFrom( InputStream aStream ) {
        return createMenuFrom(aStream, Container.class);
    }

    /**
     * Any exception while opening, reading or building is logged and turned into null, including
     * the IllegalArgumentException from the JsonNode step. The stream is closed before returning.
     */
    public <T extends Container> @Nullable T createMenuFrom( URL aUrl, Class<T> aClass ) {
        try {
            try (InputStream in=aUrl.openStream()) {
                return createMenuFrom(in, aClass);
            }
        }
        catch (Exception ex) {
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return null;
        }
    }

    public <T extends Container> @Nullable T createMenuFrom( File aFile, Class<T> aClass ) {
        try {
            try (InputStream in=new FileInputStream(aFile)) {
                return createMenuFrom(in, aClass);
            }
        }
        catch (Exception ex) {
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return null;
        }
    }

    public <T extends Container> @Nullable T createMenuFrom( InputStream aStream, Class<T> aClass ) {
        try {
            JsonNode node = this.mapper.readTree(aStream);
            return createMenuFrom(node, aClass);
        }
        catch (Exception ex) {
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Unlike the stream variants, this one throws IllegalArgumentException when the node does not
     * bind to a MenuElement or binds to null.
     */
    public <T extends Container> @Nullable T createMenuFrom( JsonNode aNode, Class<T> aClass ) {
        MenuElement menuElement;
        try {
            menuElement = this.mapper.treeToValue(aNode, MenuElement.class);
        }
        catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Invalid menu JSON", ex);
        }

        if (menuElement == null) {
            throw new IllegalArgumentException("Invalid menu JSON: empty document");
        }

        return createMenuFrom(menuElement, aClass);
    }

    /**
     * The root is created with a null parent. ACTION, RADIO, TOGGLE and SLOT roots therefore
     * return null, fail the isInstance check and end in the warning below. Example: a MENUBAR root
     * yields a RalsaniaMenuBar, which setJMenuBar accepts as a JMenuBar, so it passes for
     * JMenuBar.class and Container.class.
     */
    public <T extends Container> @Nullable T createMenuFrom( MenuElement aElement, Class<T> aClass ) {
        Component cmp = this.componentAdder.addComponent(null, aElement);
        if (!aClass.isInstance(cmp)) {
            LOGGER.log(WARNING, "Created container is not an instance of class {0}.", aClass.getName());
            return null;
        }

        T res = aClass.cast(cmp);
        // Children are built only after the type check, so a rejected root never gets its subtree.
        addChildElements(res, aElement);
        return res;
    }

    /**
     * Builds depth-first. Each child is added to its parent in array order, and a child's own
     * elements are added right after it, before its next sibling.
     */
    void addChildElements( Component aParent, MenuElement aMenu ) {
        MenuElement[] childs = aMenu.getElements();
        if (CDT.isEmptyOrNull(childs)) {
            return; // nothing to be added
        }

        MenuElement[] childElements = Objects.requireNonNull(childs);
        if (aParent instanceof Container parentContainer) {
            for (MenuElement c : childElements) {
                Component childCmp = this.componentAdder.addComponent(parentContainer, c);
                // A null child is skipped along with its subtree. SLOT children always come back
                // null because their items were already added straight into the parent, so they
                // are not warned about.
                if (childCmp == null) {
                    if (c.getType() != MenuElementType.SLOT) {
                        LOGGER.log(WARNING, "Can''t create child component for type {0} in container of class {1}.",
                                   c.getType(), parentContainer.getClass().getName());
                    }
                }
                else if(c.getElements() != null) {
                    addChildElements(childCmp, c);
                }
            }
        }
        else {
            // Reached when a component that is not a Container is passed in as the parent.
            LOGGER.log(WARNING, "Component of class {0} is no container and can''t contain child elements!", aParent.getClass().getName());
        }
    }

}
