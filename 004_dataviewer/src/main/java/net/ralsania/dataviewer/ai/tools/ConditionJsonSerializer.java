/*
 * Converts a condition tree into Jackson JSON nodes by recursive type dispatch in toJson.
 * Column-level conditions become "simple" objects with column, operator and usually a value.
 * Negated and stacked AND/OR conditions recurse into their children, and the constant conditions
 * become "true" or "false". Scalar values go through setValue for object fields and appendValue
 * for array elements, which apply the same type mapping. Any unrecognised condition is emitted as
 * an "unknown" object carrying its text rather than failing.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionFalse;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionMissing;
import net.ralsania.datatable.condition.ConditionNegated;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.values.IDataValue;

/** Renders an {@link ICondition} back into the JSON condition DSL. */
final class ConditionJsonSerializer {

    /**
     * Shared by three leaf kinds (plain comparison, IN membership, missing check), which are told
     * apart only by their operator field.
     */
    private static final String TYPE_SIMPLE = "simple";
    private static final String FIELD_COLUMN = "column";
    private static final String FIELD_OPERATOR = "operator";

    private ConditionJsonSerializer() {}

    /**
     * Each branch builds a fresh node from aMapper, and nesting depth in the output equals nesting
     * depth of the tree. A null aCondition matches no branch and throws NullPointerException at
     * the fallback's toString call.
     */
    static ObjectNode toJson(ICondition aCondition, ObjectMapper aMapper) {
        if (aCondition instanceof ConditionSimple cs) {
            final ObjectNode n = aMapper.createObjectNode();
            n.put("type", TYPE_SIMPLE);
            n.put(FIELD_COLUMN, cs.getColumn());
            // Uses the enum constant's declared name, so renaming a constant changes the emitted
            // JSON.
            n.put(FIELD_OPERATOR, cs.getOperator().name());
            setValue(n, "value", cs.getValue());
            return n;
        }
        if (aCondition instanceof ConditionIn ci) {
            final ObjectNode n = aMapper.createObjectNode();
            n.put("type", TYPE_SIMPLE);
            n.put(FIELD_COLUMN, ci.getColumn());
            // Negation is folded into the operator, so a negated membership yields "NOT_IN". The
            // value is always an array, empty when there are no values.
            n.put(FIELD_OPERATOR, ci.isNegated() ? "NOT_IN" : "IN");
            final ArrayNode values = n.putArray("value");
            for (IDataValue v : ci.getValues()) {
                appendValue(values, v);
            }
            return n;
        }
        if (aCondition instanceof ConditionMissing cm) {
            final ObjectNode n = aMapper.createObjectNode();
            n.put("type", TYPE_SIMPLE);
            n.put(FIELD_COLUMN, cm.getColumn());
            // No value field is written for null checks; the operator alone carries the meaning.
            n.put(FIELD_OPERATOR, cm.isNegated() ? "IS_NOT_NULL" : "IS_NULL");
            return n;
        }
        if (aCondition instanceof ConditionNegated cn) {
            final ObjectNode n = aMapper.createObjectNode();
            n.put("type", "NOT");
            n.set("condition", toJson(cn.getCondition(), aMapper));
            return n;
        }
        if (aCondition instanceof ConditionStacked cst) {
            final ObjectNode n = aMapper.createObjectNode();
            // Any operator other than OR is rendered as "AND".
            final String type = cst.getOperator() == ConcatOperator.OR ? "OR" : "AND";
            // The inner node is built exactly like the non-negated path below, so the output
            // matches a NOT node wrapped around a plain stacked condition.
            if (cst.isNegated()) {
                // Wrap as NOT(AND/OR(children)).
                final ObjectNode inner = aMapper.createObjectNode();
                inner.put("type", type);
                final ArrayNode children = inner.putArray("children");
                for (ICondition c : cst.getConditions()) {
                    children.add(toJson(c, aMapper));
                }
                n.put("type", "NOT");
                n.set("condition", inner);
                return n;
            }
            n.put("type", type);
            final ArrayNode children = n.putArray("children");
            for (ICondition c : cst.getConditions()) {
                children.add(toJson(c, aMapper));
            }
            return n;
        }
        if (aCondition instanceof ConditionTrue) {
            final ObjectNode n = aMapper.createObjectNode();
            n.put("type", "true");
            return n;
        }
        if (aCondition instanceof ConditionFalse) {
            final ObjectNode n = aMapper.createObjectNode();
            n.put("type", "false");
            return n;
        }
        // Fallback: render a placeholder carrying the condition's description.
        final ObjectNode n = aMapper.createObjectNode();
        n.put("type", "unknown");
        // Keeps the condition's toString text so the output still shows what was there.
        n.put("description", aCondition.toString());
        return n;
    }

    /**
     * A null value and a MISSING-typed value both become JSON null. LONG and DOUBLE unwrap through
     * Number, so any numeric payload works; a LONG holding 5 writes 5. Every other type is written
     * as its String.valueOf text.
     */
    private static void setValue(ObjectNode aTarget, String aField, IDataValue aValue) {
        if (aValue == null) {
            aTarget.putNull(aField);
            return;
        }
        switch (aValue.getType()) {
            case LONG -> aTarget.put(aField, ((Number) aValue.getValue()).longValue());
            case DOUBLE -> aTarget.put(aField, ((Number) aValue.getValue()).doubleValue());
            case BOOLEAN -> aTarget.put(aField, (Boolean) aValue.getValue());
            case MISSING -> aTarget.putNull(aField);
            default -> aTarget.put(aField, String.valueOf(aValue.getValue()));
        }
    }

    /**
     * Mirrors setValue for array elements; keep the two mappings in step so IN lists render values
     * the same way as single values.
     */
    private static void appendValue(ArrayNode aTarget, IDataValue aValue) {
        if (aValue == null) {
            aTarget.addNull();
            return;
        }
        switch (aValue.getType()) {
            case LONG -> aTarget.add(((Number) aValue.getValue()).longValue());
            case DOUBLE -> aTarget.add(((Number) aValue.getValue()).doubleValue());
            case BOOLEAN -> aTarget.add((Boolean) aValue.getValue());
            case MISSING -> aTarget.addNull();
            default -> aTarget.add(String.valueOf(aValue.getValue()));
        }
    }
}
