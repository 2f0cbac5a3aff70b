/**
 * Every type in this package is non-null unless marked Nullable.
 */
@NullMarked
package net.ralsania.dataviewer.ui.instance;

import org.jspecify.annotations.NullMarked;
