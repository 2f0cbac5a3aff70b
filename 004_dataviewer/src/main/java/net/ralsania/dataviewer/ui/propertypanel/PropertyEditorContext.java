package net.ralsania.dataviewer.ui.propertypanel;

import java.nio.file.FileSystem;
import java.util.Map;
import java.util.function.Supplier;

import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Carries the context a {@link PropertyEditorFactory} needs to
 * instantiate the right editor for a property: the file system used by
 * {@code FILE} / {@code DIRECTORY} / {@code FILES} fields, an optional
 * {@link PropertyOptionResolver} used to back the {@code SOME_OR_ALL_OF}
 * editor, and a {@link Supplier} that snapshots the current property
 * values (used as resolver input on {@code SOME_OR_ALL_OF} fields).
 */
public record PropertyEditorContext(FileSystem fileSystem, @Nullable PropertyOptionResolver optionResolver, Supplier<Map<Property, String>> currentValuesSupplier) {}
