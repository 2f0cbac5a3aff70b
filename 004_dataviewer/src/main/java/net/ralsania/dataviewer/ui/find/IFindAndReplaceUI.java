package net.ralsania.dataviewer.ui.find;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Interface which describes the public feature of an actual UI which displays
 * find and replace features.
 */
public interface IFindAndReplaceUI extends IFindFeatures {

    /**
     * Adds the specified listener to the set of listeners which are notified
     * once a feature in this UI has changed.
     *
     * @param aListener listener to add.
     */
    void addFeatureChangeListener( IFeatureChangedListener aListener );

    /**
     * Removes the specified listener from the set of listeners which are
     * notified once a feature in this UI has changed.
     *
     * @param aListener listener to remove.
     */
    void removeFeatureChangeListener( IFeatureChangedListener aListener );

    /**
     * Gets the list of features deemed supported by this UI.
     *
     * @return a list of feature identifiers.
     */
    List<Object> getSupportedFeatures();

    /**
     * Sets the new value of a feature.
     *
     * @param aFeature feature to set.
     * @param aValue value to set, may be null.
     */
    void setFeature(Object aFeature, @Nullable Object aValue);

    /**
     * Sets the new value of the feature to the specified value and updates its
     * locked state.
     *
     * @param aFeature feature to set.
     * @param aValue value to set, may be null.
     * @param aLocked true if the new value is considered to be "locked" or
     *        false if it is "unlocked".
     */
    void setFeatureLocked(
            Object aFeature,
            @Nullable Object aValue,
            boolean aLocked );

    /**
     * Gets if the specified feature is currently "locked".
     *
     * @param aFeature feature to get locked state from.
     * @return the feature's current locked state.
     */
    boolean isFeatureLocked( Object aFeature );

    /**
     * Gets the current value of the specified feature.
     *
     * @param aFeature feature to get value from.
     * @return current value of the feature, may be null.
     */
    @Nullable Object getFeature( Object aFeature );

    /**
     * Sets the status message in the UI.
     *
     * @param aStatus status message.
     */
    void setStatus( String aStatus );

}
