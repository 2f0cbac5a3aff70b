/*
 * The possible outcomes of a licence check, as carried by LicenseStatus.
 */
package net.ralsania.license;

public enum LicenseState {
    ACTIVE,
    OUTDATED,
    INVALID,
    MISSING
}
