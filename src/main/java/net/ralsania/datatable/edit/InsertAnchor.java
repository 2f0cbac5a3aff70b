package net.ralsania.datatable.edit;

import org.jspecify.annotations.Nullable;

/**
 * Where an added column goes: after a source column, after an added column, or at the end. Made by
 * {@link EditLayer#anchorAfterSourceCol}, {@link EditLayer#anchorAfterSyntheticCol} and
 * {@link EditLayer#anchorAtEnd}.
 */
public record InsertAnchor(int sourceColumn, @Nullable String syntheticName) {
}
