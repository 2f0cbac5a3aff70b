package net.ralsania.dataviewer.ui.libview;

import com.jgoodies.common.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * This node contains childs (lazily initialized) as well as the object to be
 * displayed for this node.
 *
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class CachingNode {
    private static final System.Logger LOGGER = System.getLogger(CachingNode.class.getName());
    /**
     * The parent reference.
     */
    @Getter
    @EqualsAndHashCode.Include
    private final @Nullable CachingNode parent;
    /**
     * The associated object to be displayed for this node.
     */
    @Getter
    @Setter
    @EqualsAndHashCode.Include
    private Object bean;
    /**
     * Child references (lazily initialized).
     */
    private @Nullable List<CachingNode> childs;

    /**
     * Generation counter for the most recent listing started for this node.
     * Monotonically increasing, bumped by {@link #beginListing}. A listing
     * result may only materialize its children if it is still the newest
     * listing for the node at that moment.
     */
    private long listingGeneration;

    /**
     * The listing future most recently started for this node, or null when no
     * listing was ever requested.
     */
    private @Nullable CompletableFuture<Void> newestListing;

    /**
     * The parent is final and, together with the bean, forms equality and the hash code; changing
     * the bean through its setter changes the hash, so a node must not sit in a hashed collection
     * while its bean is replaced.
     */
    CachingNode(@Nullable CachingNode aParent, Object aBean) {
        parent = aParent;
        bean = aBean;
    }

    /**
     * Starts a new listing for this node and returns its generation number.
     *
     * @param aListing the future tracking the listing
     * @return the generation of this listing; pass it to {@link #isNewestListing(long)}
     */
    synchronized long beginListing(CompletableFuture<Void> aListing) {
        // The future and the generation are updated together under the node lock, so
        // getListingNewerThan never pairs a newer future with an older generation.
        newestListing = aListing;
        // Pre-increment makes the first listing generation 1, so a generation of 0 never matches a
        // started listing.
        return ++listingGeneration;
    }

    /**
     * Tells whether the given listing is still the newest one started for this
     * node.
     *
     * @param aGeneration the generation returned by {@link #beginListing}
     * @return true when the listing may materialize its children
     */
    synchronized boolean isNewestListing(long aGeneration) {
        // Equality, not ordering, decides: any later beginListing call makes every earlier
        // generation stale.
        return aGeneration == listingGeneration;
    }

    /**
     * Returns the newest listing started for this node when its generation is
     * newer than {@code aGeneration}, otherwise an already completed future.
     *
     * @param aGeneration the listing generation to compare against
     * @return the listing to wait for, or an already completed future
     */
    synchronized CompletableFuture<Void> getListingNewerThan(long aGeneration) {
        CompletableFuture<Void> f = newestListing;
        // Returns the newest future only when a later listing was started after aGeneration;
        // waiting on it lets a caller follow the listing that superseded its own.
        return f != null && listingGeneration > aGeneration ? f : CompletableFuture.completedFuture(null);
    }

    /**
     * Returns the index of the child object identified by the given bean.
     *
     * @param aBean the object to get the index for
     * @return the corresponding child index or <code>-1</code> if the child was
     * not found
     */
    public int getChildIndexForBean(Object aBean) {
        // Children are only materialized on demand, so a node that was never listed reports no
        // match rather than failing.
        if (childs == null)
            return -1;
        for (int i = 0; i < childs.size(); i++) {
            // Matching uses the bean's equals, so the first of several equal beans wins.
            if (Objects.equals(aBean, childs.get(i).getBean()))
                return i;
        }
        return -1;
    }

    /**
     * Returns the child at the given index.
     *
     * @param aIndex the child index
     * @return the caching node representing the child
     */
    public CachingNode getChildAt(int aIndex) {
        // An unlisted node has no children at all; any index is out of bounds, the same as for an
        // empty list.
        if (childs == null)
            throw new IndexOutOfBoundsException("No children present");
        return childs.get(aIndex);
    }

    /**
     * Returns the number of childs.
     *
     * @return the number of child nodes
     */
    public int getChildCount() {
        // A null child list reads as zero children, so callers cannot tell an unlisted node from
        // an empty one through this count.
        return childs != null ? childs.size() : 0;
    }

    /**
     * Adds the given caching node as a child of this node. Use this method
     * only within the operation lambdas of the {@link LibraryTreeModel}!
     *
     * @param aIndex the index to add the child to
     * @param aChild the caching node to add
     */
    protected void addChild(int aIndex, CachingNode aChild) {
        // The list is created on first insertion, so aIndex must be 0 for a node without children.
        if (childs == null)
            childs = new ArrayList<>();
        childs.add(aIndex, aChild);
    }

    /**
     * Removes the child at the given index. Use this method only within the
     * operation lambdas of the {@link LibraryTreeModel}!
     *
     * @param aIndex the index of the child to delete
     * @return the caching node which was removed from the child list
     */
    protected CachingNode removeChild(int aIndex) {
        if (childs == null)
            throw new IndexOutOfBoundsException("No children present");
        return childs.remove(aIndex);
    }

    /**
     * Sets the childs for this node. Use this method only within the
     * operation lambdas of the {@link LibraryTreeModel}!
     *
     * @param aChilds the new child nodes
     */
    protected void setChilds(@Nullable List<CachingNode> aChilds) {
        // Null resets the node to the unlisted state; a non-null list is copied, so later changes
        // to the caller's list do not reach the node.
        if (aChilds == null)
            childs = null;
        else
            childs = new ArrayList<>(aChilds);
    }

}
