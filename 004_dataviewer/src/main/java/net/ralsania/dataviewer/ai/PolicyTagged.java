package net.ralsania.dataviewer.ai;

/**
 * A tool that declares its AI feature and data class explicitly.
 */
public interface PolicyTagged {

	/**
	 * The feature this tool belongs to for policy checks.
	 */
	AiFeature feature();

	/**
	 * The class of data this tool exposes.
	 */
	DataClass dataClass();

}
