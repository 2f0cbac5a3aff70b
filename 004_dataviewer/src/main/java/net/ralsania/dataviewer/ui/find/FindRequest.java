/*
 * Immutable description of one find or replace request, created through the Lombok builder, which
 * Jackson also uses for deserialization; only the cancel flag can change after building.
 */
package net.ralsania.dataviewer.ui.find;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Builder
@JsonDeserialize(builder = FindRequest.FindRequestBuilder.class)
@Getter
public class FindRequest {
	
	private final SearchTask task;
	
	private final @Nullable SearchDirection direction;
	private final @Nullable SearchScope scope;
	private final boolean restart;
	private final boolean caseSensitive;
	private final boolean wholeWords;
	private final boolean regExp;

	private final @Nullable String findText;
	private final @Nullable String replaceText;
	
	/**
	 * Not final and left out of JSON, so cancel() can still mark a request that is already built
	 * and in use.
	 */
	@JsonIgnore
	private boolean canceled;
	
	@JsonIgnore
	public void cancel() {
		canceled = true;
	}
	
	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	public static class FindRequestBuilder {
	}
	
}
