/*
 * Outcome of a find request: the request, the compiled pattern, the findings with their text and
 * location, and the replacements that pair a finding with its new text.
 */
package net.ralsania.dataviewer.ui.find;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@AllArgsConstructor
@JsonDeserialize(builder = FindResult.FindResultBuilder.class)
public class FindResult {

	public interface IFinding {
		String getText();
		String getLocation();		
	}
	public interface IReplacement {
		IFinding getFinding();
		String getReplacementText();
	}
			
	private final FindRequest request;
  	private final Pattern pattern;
	private final List<? extends IFinding> findings;
	private final List<? extends IReplacement> replacements;
	
	/**
	 * The empty prefix lets Jackson map each JSON property to the builder method named like the
	 * field.
	 */
	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	public static class FindResultBuilder {
	}
	
}
