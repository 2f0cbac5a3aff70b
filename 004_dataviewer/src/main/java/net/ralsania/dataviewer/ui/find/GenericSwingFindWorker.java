package net.ralsania.dataviewer.ui.find;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Closeable;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import lombok.Generated;
import lombok.Getter;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;

/**
 * Generic find worker for Swing components. It accepts text components, tables, lists and trees as search
 * components and currently creates find processors for tables.
 */
public class GenericSwingFindWorker implements IFindWorker, Closeable, IFindFeatures {
	private @Generated static final Logger LOGGER = System.getLogger(GenericSwingFindWorker.class.getName());

	private final PropertyChangeListener focusChangeListener = this::focusPropertyChanged;
	
	private final IFeatureChangedListener uiFeatureChListener = this::uiFeatureChanged;

	protected @Nullable IFindProcessor searchProcessor;

	@Getter
	private final IFindAndReplaceUI findUI;
	
	/**
	 * Creates a find worker bound to the given UI, following the focused component.
	 */
	public GenericSwingFindWorker(@NonNull IFindAndReplaceUI aFindUI) {
		this(aFindUI, null, true);
	}
	
	/**
	 * Creates a find worker between the given UI and search component.
	 *
	 * @param aFindUI            the find UI
	 * @param aComponent         the initial search component
	 */
	public GenericSwingFindWorker(@NonNull IFindAndReplaceUI aFindUI, @Nullable Component aComponent) {
		this(aFindUI, aComponent, false);
		setSearchComponent(aComponent);
	}

	/**
	 * Creates a find worker between the given UI and search component.
	 *
	 * @param aFindUI            the find UI
	 * @param aComponent         the initial search component
	 * @param aFollowFocusedComponent if true, the search component will change and follow the focused component until changed
	 */
	public GenericSwingFindWorker(@NonNull IFindAndReplaceUI aFindUI, @Nullable Component aComponent, boolean aFollowFocusedComponent) {
		if (aFindUI instanceof JComponent == false) {
			throw new IllegalArgumentException("Only Supports Swing JComponent as UI");
		}
		findUI = aFindUI;
		
		findUI.addFeatureChangeListener(uiFeatureChListener);
				
		if (aComponent != null) {
			setSearchComponent(aComponent);
		}
		if (aFollowFocusedComponent) {
			final var kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			kfm.addPropertyChangeListener(focusChangeListener);
			if (aComponent == null) {
				setSearchComponent(kfm.getFocusOwner());
			}
		}
	}
	
	/**
	 * Determines if the given component can be supported by the worker.
	 *
	 * @param aComponent           the component to be checked
	 *
	 * @return                     true - if supported, false - otherwise
	 */
	public boolean isSupportedSearchComponent(@Nullable Component aComponent) {
		if (((JComponent)findUI).isAncestorOf(aComponent)) {
			return false;
		}
		if (aComponent instanceof JTextComponent) {
			return true;
		} else if (aComponent instanceof JTable) {
			return true;
		} else if (aComponent instanceof JList) {
			return true;
		} else {
			return aComponent instanceof JTree;
		}
	}

	protected @Nullable IFindProcessor createProcessor(@Nullable Component aComponent) {
		if (aComponent instanceof JTable tc) {
			return new TableFindProcessor(this,tc);
		}
		return null;
			
	}
	
	/**
	 * Sets a new search component.
	 *
	 * @param aComponent the new search component
	 *
	 * @return true, if the new search component is accepted
	 */
	public boolean setSearchComponent(@Nullable Component aComponent) {
		if (searchProcessor != null && searchProcessor.getSearchComponent() == aComponent) {
			return true;
		}
		if (!isSupportedSearchComponent(aComponent)) {
			return false;
		}
		final var np = createProcessor(aComponent);
		if (np == null) {
			LOGGER.log(Level.WARNING, "Can''t create find processor for supported component of class {0}.", aComponent != null ? aComponent.getClass() : null);
			return false;
		}
		closeSearchProcessor();
		try {
			np.initializeUIFeatures();
			searchProcessor = np;
			return true;
		} catch (RuntimeException ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			return false;
		}
	}
	
	private void focusPropertyChanged(PropertyChangeEvent aEvent) {
		if (!"focusOwner".equals(aEvent.getPropertyName())) {
			return;
		}

		final Object newOwner = aEvent.getNewValue();
		if (newOwner instanceof Component cmp) {
			setSearchComponent(cmp);
		} else {
			return;
		}
	}

	private void uiFeatureChanged(FeatureChangedEvent aEvent) {
		if (searchProcessor != null) {
			searchProcessor.uiFeatureChanged(aEvent);
		}
	}
	
	@Override
	public List<Object> getSupportedFeatures() {
		return Arrays.asList(
				"caseSensitive",
				"direction",
				"highlight",
				"incremental",
				"regExp",
				"replaceText",
				"restart",
				"scope",
				"searchText",
				"wholeWords"
				);

	}
	
	@Override
	public @Nullable FindResult perform(FindRequest aRequest) {
		if (searchProcessor != null) {
			return  searchProcessor.perform(aRequest);
		}
		return null;
	}
	
	@Override
	public void highlight(FindResult aResult) {
		if (searchProcessor != null) {
			searchProcessor.highlightFinding(aResult);
		}
	}
	
	protected void closeSearchProcessor() {
		if (searchProcessor == null) {
			return;
		}
		try {
			searchProcessor.close();
		} catch (RuntimeException ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
		} finally {
			searchProcessor = null;
		}
		
	}
	
	
	/**
	 * Releases all resources and removes all listeners.
	 */
	@Override
	public void close() {
		findUI.removeFeatureChangeListener(uiFeatureChListener);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(focusChangeListener);
		closeSearchProcessor();
	}
	
	public interface IFindProcessor extends Closeable {
		void initializeUIFeatures();
		@Nullable FindResult perform(FindRequest aRequest);
		void highlightFinding(FindResult aResult);
		void uiFeatureChanged(FeatureChangedEvent aEvent);
		Component getSearchComponent();
		
		@Override
		void close();
	}
	
}
