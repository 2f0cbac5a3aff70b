/*
 * Mutable value holder for one dependency's group, artifact and version with its licence name and
 * URL, given Lombok accessors, constructors, a builder and field-based equality.
 */
package net.ralsania.dataviewer.licenses;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@Builder
public class LicenseInfo {

    private String groupId;
    private String artifactId;
    private String version;
    private String licenseName;
    private String licenseUrl;
}
