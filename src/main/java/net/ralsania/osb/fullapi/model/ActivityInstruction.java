/*
 * Marker resource type extending ApiResource; it adds no members itself.
 */
package net.ralsania.osb.fullapi.model;

import net.ralsania.web.api.ApiResource;

public interface ActivityInstruction extends ApiResource {
}
