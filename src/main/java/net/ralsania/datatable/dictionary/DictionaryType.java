package net.ralsania.datatable.dictionary;

/**
 * A dictionary the store can hold.
 *
 * @param id                the store's folder name of the dictionary
 * @param sizeHint          the size of a distribution, for the user
 */
public record DictionaryType(String id, String label, Tier tier, String sourceDescription, String sizeHint) {
}
