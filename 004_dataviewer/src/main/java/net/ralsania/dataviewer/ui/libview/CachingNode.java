package net.ralsania.dataviewer.ui.libview;

import com.jgoodies.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * A node contains a {@code bean} and a list of child nodes. Each {@code CachingTreeModel}
 * builds a tree of {@code CachingNode}s based on the beans provided. All methods for modifying the tree of
 * {@code CachingNode}s are muted (e.g., {@code addChild}, {@code removeChild}), and can only be issued
 * from the model object {@link CachingTreeModel}.
 */
@EqualsAndHashCode
public class CachingNode
{
    @SuppressWarnings("unused")
    private static final System.Logger LOGGER = System.getLogger(CachingNode.class.getName());
    /**
     * Final: a node never moves to another parent once constructed.
     */
    private final @Nullable CachingNode parent;
    @Getter
    @Setter
    private Object bean;
    /**
     * Children are kept out of equals and hashCode, so two nodes with the same parent and bean
     * compare equal whatever their subtrees hold.
     */
    @EqualsAndHashCode.Exclude
    private @Nullable List<CachingNode> childs;

    /**
     * Constructs an instance for the bean object and parent node which is {@code null} for the root node.
     *
     * @param aParent the parent node
     * @param aBean   the bean for the node
     */
    CachingNode(@Nullable CachingNode aParent, Object aBean)
    {
        parent = aParent;
        bean = aBean;
    }

    /**
     * Finds the child node that contains the bean passed in.
     *
     * @param aBean the bean to search an existing child node for
     * @return the index of the child or -1
     */
    public int getChildIndexForBean(Object aBean)
    {
        // A bean is matched by equals, not identity; the first match wins when several children
        // hold equal beans.
        if (childs == null) {
            return -1;
        }
        for (int i = 0; i < childs.size(); i++) {
            if (Objects.equals(aBean, childs.get(i).getBean())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the child node contained by this node at {@code aIndex}.
     *
     * @param aIndex the child index
     * @return the child node at the requested index
     * @throws IndexOutOfBoundsException if there are no children
     */
    public CachingNode getChildAt(int aIndex)
    {
        if (childs == null) {
            throw new IndexOutOfBoundsException("No children present");
        }
        // A non-null but empty list still throws IndexOutOfBoundsException from ArrayList.
        return childs.get(aIndex);
    }

    /**
     * Returns the number of child nodes contained by this node.
     *
     * @return number of child nodes
     */
    public int getChildCount()
    {
        return childs != null ? childs.size() : 0;
    }

    /**
     * Adds {@code aChild} to the list of children. This method may only be called by the model object.
     *
     * @param aIndex the index at which a child should be placed
     * @param aChild the child to add
     */
    protected void addChild(int aIndex, CachingNode aChild)
    {
        // The list is created lazily so leaf nodes carry no empty list.
        if (childs == null) {
            childs = new ArrayList<CachingNode>();
        }
        childs.add(aIndex, aChild);
    }

    /**
     * Removed the child node at {@code aIndex}.
     *
     * @param aIndex the child node to remove
     * @return the child node removed
     * @throws IndexOutOfBoundsException if there are no children
     */
    protected CachingNode removeChild(int aIndex)
    {
        if (childs == null) {
            throw new IndexOutOfBoundsException("No children present");
        }
        return childs.remove(aIndex);
    }

    /**
     * Updates the list of existing child with {@code aChilds}.
     *
     * @param aChilds the new list of child nodes
     */
    protected void setChilds(@Nullable List<CachingNode> aChilds)
    {
        // Passing null returns the node to the no-children state instead of storing an empty list.
        if (aChilds == null) {
            childs = null;
        } else {
            // A defensive copy, so later changes to the caller's list do not affect this node.
            childs = new ArrayList<CachingNode>(aChilds);
        }
    }

    /**
     * Get the parent node.
     *
     * @return the parent node or {@code null}
     */
    public @Nullable CachingNode getParent()
    {
        return parent;
    }
}
