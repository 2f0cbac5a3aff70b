/*
 * Holds one OSB library member as final fields: its owning library, display name, label, endpoint
 * URI and file info. Lombok supplies the builder, Jackson binding, getters, superclass-aware
 * equality and toString.
 */
package net.ralsania.datatable.provider.osb;

import java.net.URI;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.impl.library.AbstractLibraryMember;
import net.ralsania.datatable.io.FileInfo;

@Jacksonized
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
public class OsbLibraryMember
    extends AbstractLibraryMember
{
  private final OsbLibrary library;
  private final String name;
  private final String label;
  private final URI uri;
  private final FileInfo fileInfo;
}
