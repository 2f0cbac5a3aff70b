package net.ralsania.datatable.impl.library;

import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

import net.ralsania.datatable.library.ILibraryMember;

/** Base of library members; subclasses add the fields with Lombok's {@code @SuperBuilder}. */
@SuperBuilder
@EqualsAndHashCode
public abstract class AbstractLibraryMember implements ILibraryMember {
}
