package net.ralsania.datatable.condition;

/** Comparison of a {@link ConditionSimple}. */
public enum ConditionOperator {
	EQ("="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="),
	/**
	 * ConditionSimple treats IN and NOT_IN like EQ and NE against one value. The list form is
	 * ConditionIn.
	 */
	IN("IN"), NOT_IN("NOT_IN"),
	CONTAINS("CONTAINS"), NOT_CONTAINS("NOT_CONTAINS"),
	CONTAINS_IC("CONTAINS_IC"), NOT_CONTAINS_IC("NOT_CONTAINS_IC"),
	MATCHES("MATCHES"), NOT_MATCHES("NOT_MATCHES");

	/** Spelling in the text form. */
	final String text;

	ConditionOperator(String aText) {
		text = aText;
	}

	/** The operator that holds exactly where this one does not. */
	ConditionOperator complement() {
		// The mapping goes both ways, so complement().complement() is the operator itself. The
		// switch has no default, so a new constant will not compile until it is paired here.
		return switch (this) {
			case EQ -> NE;
			case NE -> EQ;
			case LT -> GE;
			case GE -> LT;
			case LE -> GT;
			case GT -> LE;
			case IN -> NOT_IN;
			case NOT_IN -> IN;
			case CONTAINS -> NOT_CONTAINS;
			case NOT_CONTAINS -> CONTAINS;
			case CONTAINS_IC -> NOT_CONTAINS_IC;
			case NOT_CONTAINS_IC -> CONTAINS_IC;
			case MATCHES -> NOT_MATCHES;
			case NOT_MATCHES -> MATCHES;
		};
	}
}
