package net.ralsania.dataviewer.ai;

import java.sql.SQLException;

import net.ralsania.ai.agent.ToolErrorPolicy;
import net.ralsania.ai.tool.ToolException;

/**
 * Under a restricted policy, a thrown tool error is reshaped for the model to a short reference (tool,
 * exception class and SQL state) that does not echo its message.
 */
final class PolicyToolErrors implements ToolErrorPolicy {

	private final AiPolicy policy;

	private PolicyToolErrors(final AiPolicy aPolicy) {
		this.policy = aPolicy;
	}

	/**
	 * @param aPolicy the session policy
	 * @return a reshaping policy for restricted levels, otherwise the verbatim policy
	 */
	static ToolErrorPolicy of(final AiPolicy aPolicy) {
		return aPolicy.restricted() ? new PolicyToolErrors(aPolicy) : ToolErrorPolicy.VERBATIM;
	}

	@Override
	public String modelText(final String aToolName, final Throwable aError, final String aDetail) {
		// Only a bare ToolException passes through; one with a cause may carry underlying driver
		// text.
		if (aError instanceof ToolException && aError.getCause() == null) {
			return aDetail; // a deliberate tool message is the model's own usage guidance
		}
		Throwable root = aError;
		String sqlState = null;
		// Walks to the root cause while keeping the outermost SQL state found along the way.
		for (Throwable t = aError; t != null; t = t.getCause()) {
			root = t;
			if (sqlState == null && t instanceof SQLException sql && sql.getSQLState() != null) {
				sqlState = sql.getSQLState();
			}
			// Stops on a self-referencing cause, which would otherwise loop forever.
			if (t.getCause() == t) {
				break;
			}
		}
		final StringBuilder sb = new StringBuilder(aToolName).append(" failed (").append(root.getClass().getSimpleName());
		if (sqlState != null) {
			sb.append(", SQL state ").append(sqlState);
		}
		// The level name is included so the model can explain why it sees no details.
		sb.append("). The details are shown to the user; at the data access level ").append(this.policy.level().name())
				.append(" they are not shared with you.");
		return sb.toString();
	}
}
