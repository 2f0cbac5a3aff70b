/*
 * Single-method predicate that decides whether one list element passes a filter.
 */
package net.ralsania.dataviewer.ui;

@FunctionalInterface
public interface IListFilter<T> {

    boolean matches(T aReference);
}
