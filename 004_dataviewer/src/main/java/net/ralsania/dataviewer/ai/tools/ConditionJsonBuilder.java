/*
 * Converts a JSON condition tree into ICondition objects by recursive descent. The build method
 * dispatches on a case-insensitive "type" field: AND and OR go to buildStacked, which recurses
 * into each child, and NOT wraps a recursive build of its inner condition. Any other or missing
 * type is read as a leaf. buildSimple then dispatches on the operator: null checks and IN lists
 * are built directly, and comparison operators go through parseOperator with the value converted
 * by toDataValue. Every malformed input ends in a ToolException whose message tells the caller how
 * to correct it.
 */
package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralsania.ai.tool.ToolException;
import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionMissing;
import net.ralsania.datatable.condition.ConditionNegated;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.IDataValue;

/**
 * Translates a JSON-shaped condition tree (as supplied by the LLM) into an
 * {@link ICondition} instance the engine can evaluate.
 *
 * <p>Supported JSON shapes:</p>
 * <ul>
 *   <li>{@code {"type":"AND", "children":[ ... ]}}</li>
 *   <li>{@code {"type":"OR",  "children":[ ... ]}}</li>
 *   <li>{@code {"type":"NOT", "condition":{ ... }}}</li>
 *   <li>{@code {"column":"x", "operator":"EQ|NE|LT|LE|GT|GE|CONTAINS|CONTAINS_IC|NOT_CONTAINS|MATCHES|IN|NOT_IN|IS_NULL|IS_NOT_NULL", "value":<scalar|array>}}</li>
 * </ul>
 */
final class ConditionJsonBuilder {

    /**
     * There are no instances; all entry points are static.
     */
    private ConditionJsonBuilder() {}

    static ICondition build(JsonNode aNode) throws ToolException {
        if (aNode == null || !aNode.isObject()) {
            throw new ToolException("Expected an object for condition, got: " + aNode);
        }
        // A missing type reads as "" and falls to the leaf case, so a plain column/operator object
        // needs no type field; "and" and "And" are accepted like "AND".
        String typeField = aNode.path("type").asText("").toUpperCase(Locale.ROOT);
        return switch (typeField) {
            case "AND", "OR" -> buildStacked(aNode, typeField.equals("OR")
                ? ConcatOperator.OR : ConcatOperator.AND);
            case "NOT" -> {
                JsonNode inner = aNode.get("condition");
                // An explicit JSON null is non-null here but is then rejected by the recursive
                // build as not an object.
                if (inner == null) {
                    throw new ToolException("NOT condition requires a 'condition' field.");
                }
                yield ConditionNegated.builder()
                    .condition(build(inner))
                    .build();
            }
            default -> buildSimple(aNode);
        };
    }

    private static ICondition buildStacked(JsonNode aNode, ConcatOperator aOperator) throws ToolException {
        JsonNode children = aNode.get("children");
        // An empty children array is rejected rather than producing a condition with no terms.
        if (children == null || !children.isArray() || children.isEmpty()) {
            throw new ToolException("'children' array required for AND/OR condition.");
        }
        List<ICondition> parts = new ArrayList<>(children.size());
        for (JsonNode c : children) {
            parts.add(build(c));
        }
        // A single child is returned unwrapped, so {type:AND, children:[X]} builds exactly X.
        if (parts.size() == 1) {
            return parts.get(0);
        }
        return ConditionStacked.builder()
            .conditions(parts.toArray(new ICondition[0]))
            .operator(aOperator)
            .build();
    }

    private static ICondition buildSimple(JsonNode aNode) throws ToolException {
        // A missing or JSON-null column yields null and is rejected; a non-text column such as 5
        // reads as "5".
        String column = aNode.path("column").asText(null);
        if (column == null || column.isEmpty()) {
            throw new ToolException("Condition missing 'column'.");
        }
        // Upper-casing lets "eq" and "is_null" match; symbol aliases such as "<=" are unaffected.
        String op = aNode.path("operator").asText("").toUpperCase(Locale.ROOT);
        if (op.isEmpty()) {
            throw new ToolException("Condition missing 'operator'.");
        }
        JsonNode value = aNode.get("value");

        return switch (op) {
            // IS_MISSING and IS_NOT_MISSING are aliases that differ only in the negated flag;
            // these operators ignore any value given.
            case "IS_NULL", "IS_MISSING" ->
                ConditionMissing.builder().column(column).negated(false).build();
            case "IS_NOT_NULL", "IS_NOT_MISSING" ->
                ConditionMissing.builder().column(column).negated(true).build();
            case "IN" -> buildIn(column, value, false);
            case "NOT_IN" -> buildIn(column, value, true);
            case "BETWEEN" ->
                throw new ToolException("BETWEEN is not supported. Use two conditions, e.g. "
                    + "{type:'AND', children:[{column, operator:'GE', value:LOW}, "
                    + "{column, operator:'LE', value:HIGH}]}.");
            // The operator is parsed before the value check, so an unknown operator is reported
            // even when the value is also missing.
            default -> {
                ConditionOperator cop = parseOperator(op);
                if (value == null || value.isNull()) {
                    throw new ToolException("Operator " + op + " requires a 'value' field.");
                }
                yield ConditionSimple.builder()
                    .column(column)
                    .operator(cop)
                    .value(toDataValue(value))
                    .build();
            }
        };
    }

    /**
     * Each canonical operator also accepts symbol or short aliases, for example "<>" and "NEQ"
     * both map to NE.
     */
    private static ConditionOperator parseOperator(String aOp) throws ToolException {
        return switch (aOp) {
            case "EQ", "=", "==" -> ConditionOperator.EQ;
            case "NE", "NEQ", "!=", "<>" -> ConditionOperator.NE;
            case "LT", "<" -> ConditionOperator.LT;
            case "LE", "LTE", "<=" -> ConditionOperator.LE;
            case "GT", ">" -> ConditionOperator.GT;
            case "GE", "GTE", ">=" -> ConditionOperator.GE;
            case "CONTAINS" -> ConditionOperator.CONTAINS;
            case "CONTAINS_IC", "ICONTAINS" -> ConditionOperator.CONTAINS_IC;
            case "NOT_CONTAINS" -> ConditionOperator.NOT_CONTAINS;
            case "MATCHES", "REGEX" -> ConditionOperator.MATCHES;
            // The allowed list also names IN, NOT_IN and the null checks, which buildSimple
            // handles before this method is reached.
            default -> throw new ToolException("Unknown operator: " + aOp
                + ". Allowed: EQ, NE, LT, LE, GT, GE, IN, NOT_IN, CONTAINS, CONTAINS_IC, "
                + "NOT_CONTAINS, MATCHES, IS_NULL, IS_NOT_NULL.");
        };
    }

    /**
     * The value must be a non-empty array. Every element goes through toDataValue, so one null
     * element fails the whole condition.
     */
    private static ICondition buildIn(String aColumn, JsonNode aValue, boolean aNegated) throws ToolException {
        if (aValue == null || !aValue.isArray() || aValue.isEmpty()) {
            throw new ToolException("IN/NOT_IN requires a non-empty 'value' array.");
        }
        List<IDataValue> values = new ArrayList<>(aValue.size());
        for (JsonNode v : aValue) {
            values.add(toDataValue(v));
        }
        return ConditionIn.builder()
            .column(aColumn)
            .negated(aNegated)
            .values(values.toArray(new IDataValue[0]))
            .build();
    }

    /**
     * Integral JSON numbers become longs and every other number becomes a double, so 3 gives long
     * 3 and 3.5 gives double 3.5. Booleans and all other nodes become string values.
     */
    private static IDataValue toDataValue(JsonNode aNode) throws ToolException {
        if (aNode == null || aNode.isNull()) {
            throw new ToolException("Condition value must not be null (use IS_NULL operator).");
        }
        if (aNode.isInt() || aNode.isLong() || aNode.isShort()) {
            return new DataValueLong(aNode.asLong());
        }
        // isNumber also catches big integers and decimals that the integral check above passed
        // over, converting them with asDouble.
        if (aNode.isDouble() || aNode.isFloat() || aNode.isNumber()) {
            return new DataValueDouble(aNode.asDouble());
        }
        if (aNode.isBoolean()) {
            // A boolean true is compared as the string "true".
            return new DataValueString(Boolean.toString(aNode.asBoolean()));
        }
        return new DataValueString(aNode.asText());
    }
}
