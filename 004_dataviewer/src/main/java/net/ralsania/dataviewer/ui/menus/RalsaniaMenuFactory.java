/*
 * Reads menu definitions as JSON and maps them with a Jackson ObjectMapper to a MenuElement tree,
 * which an IMenuComponentAdded turns into Swing containers. The File and URL overloads open a
 * stream and pass it on. The stream variant parses it into a JsonNode, converts that to a
 * MenuElement, builds the top-level component and then adds child components recursively. The
 * typed variants return null when the top-level component is not of the requested class. Failures
 * in the File, URL and stream paths are logged and also give null.
 */
package net.ralsania.dataviewer.ui.menus;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.menus.elements.MenuElement;

import org.jspecify.annotations.Nullable;

/**
 * Menu factory for creating menus, menu bars and tool bars from json definitions files.
 *
 */

public class RalsaniaMenuFactory
{
	private static final System.Logger LOGGER = System.getLogger(RalsaniaMenuFactory.class.getName());
	protected @Getter @Setter IMenuComponentAdded componentAdder;
	protected @Getter @Setter ObjectMapper mapper;

	public RalsaniaMenuFactory()
	{
		this(null, null);
	}

	public RalsaniaMenuFactory(@Nullable ObjectMapper aMapper, @Nullable IMenuComponentAdded aComponentAdder)
	{
		// A null mapper or adder falls back to the overridable createDefault methods.
		mapper = aMapper != null ? aMapper : createDefaultMapper();
		componentAdder = aComponentAdder != null ? aComponentAdder : createDefaultMenuComponentAdded();
	}

	protected ObjectMapper createDefaultMapper()
	{
		return new ObjectMapper();
	}

	protected IMenuComponentAdded createDefaultMenuComponentAdded()
	{
		return new DefaultMenuComponentAdded();
	}

	public ObjectMapper getObjectMapper()
	{
		return mapper;
	}

	public void setActionProvider(IActionProvider aActionProvider)
	{
		// Only a DefaultMenuComponentAdded, or a subclass such as DataBrowserComponentAdder,
		// accepts an action provider. With any other adder this call throws instead of ignoring
		// the provider.
		if (componentAdder instanceof DefaultMenuComponentAdded dmca) {
			dmca.setActionProvider(aActionProvider);
		}
		else {
			throw new IllegalStateException("Current component adder is not a DefaultMenuComponentAdded. Can't set action provider.");
		}
	}

	public @Nullable JToolBar createToolBarFrom(File aFile)
	{
		return createMenuFrom(aFile, JToolBar.class);
	}

	public @Nullable JToolBar createToolBarFrom(URL aUrl)
	{
		return createMenuFrom(aUrl, JToolBar.class);
	}

	public @Nullable JToolBar createToolBarFrom(InputStream aStream)
	{
		return createMenuFrom(aStream, JToolBar.class);
	}

	public @Nullable JToolBar createToolBarFrom(MenuElement aElement)
	{
		return createMenuFrom(aElement, JToolBar.class);
	}

	public @Nullable JMenuBar createMenuBarFrom(File aFile)
	{
		return createMenuFrom(aFile, JMenuBar.class);
	}

	public @Nullable JMenuBar createMenuBarFrom(URL aUrl)
	{
		return createMenuFrom(aUrl, JMenuBar.class);
	}

	public @Nullable JMenuBar createMenuBarFrom(InputStream aStream)
	{
		return createMenuFrom(aStream, JMenuBar.class);
	}

	public @Nullable JMenuBar createMenuBarFrom(MenuElement aElement)
	{
		return createMenuFrom(aElement, JMenuBar.class);
	}

	public @Nullable Container createMenuFrom(URL aUrl)
	{
		return createMenuFrom(aUrl, Container.class);
	}

	public @Nullable Container createMenuFrom(File aFile)
	{
		return createMenuFrom(aFile, Container.class);
	}

	public @Nullable Container createMenuFrom(InputStream aStream)
	{
		return createMenuFrom(aStream, Container.class);
	}

	public <T extends Container> @Nullable T createMenuFrom(URL aUrl, Class<T> aClass)
	{
		// The stream opened here is closed by try-with-resources. Any exception, including a
		// failure to open the URL, is logged and returned as null.
		try (InputStream in = aUrl.openStream()) {
			return createMenuFrom(in, aClass);
		}
		catch (Exception ex) {
			LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
			return null;
		}
	}

	public <T extends Container> @Nullable T createMenuFrom(File aFile, Class<T> aClass)
	{
		try (InputStream in = new FileInputStream(aFile)) {
			return createMenuFrom(in, aClass);
		}
		catch (Exception ex) {
			LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
			return null;
		}
	}

	public <T extends Container> @Nullable T createMenuFrom(InputStream aStream, Class<T> aClass)
	{
		try {
			//
			// Create a node from the input stream.
			//
			JsonNode node = mapper.readTree(aStream);
			// The stream is not closed here, so the caller stays responsible for it.
			return createMenuFrom(node, aClass);
		}
		catch (Exception ex) {
			LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
			return null;
		}
	}

	public <T extends Container> @Nullable T createMenuFrom(JsonNode aNode, Class<T> aClass)
	{
		final MenuElement menuElement;
		
		try {
			menuElement = mapper.treeToValue(aNode, MenuElement.class);
		} catch (JsonProcessingException ex) {
			// Mapping errors and a null mapping result both become IllegalArgumentException.
			// Called directly, that exception propagates; called through the stream variant, it is
			// caught and logged.
			throw new IllegalArgumentException("Invalid menu JSON", ex);
		}
		if (menuElement == null) {
			throw new IllegalArgumentException("Invalid menu JSON: empty document");
		}
		return createMenuFrom(menuElement, aClass);
	}

	/**
	 * Create the top level element of the built tree.
	 * 
	 * @param aElement The element to add.
	 * @param aClass The expected class of the created container.
	 * @return The created container or null if it is not an instance of the expected class.
	 */
	
	public <T extends Container> @Nullable T createMenuFrom(MenuElement aElement, Class<T> aClass)
	{
		// The top-level element is created with a null parent, so it is attached nowhere. The
		// class check comes after creation, so a mismatched component is simply dropped and none
		// of its children are built.
		Component cmp = componentAdder.addComponent(null, aElement);
		if (!aClass.isInstance(cmp)) {
			LOGGER.log(System.Logger.Level.WARNING, "Created container is not an instance of class {0}.", aClass.getName());
			return null;
		}
		@SuppressWarnings("null")
		T res = (T)aClass.cast(cmp);
		addChildElements(res, aElement);
		return res;
	}

	protected void addChildElements(Component aParent, MenuElement aMenu)
	{
		MenuElement[] childs = aMenu.getElements();
		// A null or empty child array ends the recursion.
		if (CDT.isEmptyOrNull(childs)) {
			return;
		}
		MenuElement[] childElements = Objects.requireNonNull(childs);
		if (aParent instanceof Container parentContainer) {
			for (MenuElement c : childElements) {
				Component childCmp = componentAdder.addComponent(parentContainer, c);
				if (childCmp == null) {
					// The doubled apostrophe is MessageFormat escaping for a single quote, needed
					// because parameters are passed. A child that can't be created is skipped
					// along with its subtree, while its siblings are still built.
					LOGGER.log(System.Logger.Level.WARNING, "Can''t create child component for type {0} in container of class {1}.", c.getType(), parentContainer.getClass().getName());
				}
				else if (c.getElements() != null) {
					// Recursion happens only when the child has a non-null element list.
					addChildElements(childCmp, c);
				}
			}
		}
		else {
			// None of the child elements are built under a parent that is not a Container.
			LOGGER.log(System.Logger.Level.WARNING, "Component of class {0} is no container and can''t contain child elements!", aParent.getClass().getName());
		}
	}
}
