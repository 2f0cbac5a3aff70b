/*
 * Menu action that adds a single-column filter to a table view. The constructor builds a label
 * such as "age ≥ 30" and picks an icon for the operator. Performing the action builds a simple
 * condition from the column name, operator and value and hands it to the controller.
 */
package net.ralsania.dataviewer.ui.actions;

import java.awt.event.ActionEvent;
import java.io.Serial;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.tableview.TableViewController;

public class SimpleFilterAction extends AbstractAction {
    @Serial
    private static final long serialVersionUID = 5716892197112820115L;
    private transient TableViewController controller;
    private transient DataTableColumnMeta column;
    private transient IDataValue value;
    private ConditionOperator operator;

    public SimpleFilterAction(TableViewController aController, DataTableColumnMeta aColumn, IDataValue aValue, ConditionOperator aOperator) {
        this.controller = aController;
        this.column = aColumn;
        this.value = aValue;
        this.operator = aOperator;

        // Formatted values show their formatted text in the label but filter on their native
        // value. Plain string values are quoted, so city EQ Paris shows as city ≡ "Paris".
        String valStr = value.getValue().toString();
        if (value instanceof DataValueFormatted dvf) {
            valStr = dvf.getFormattedValue();
            value = dvf.getNativeValue();
        } else if (value.getType() == DataValueType.STRING) {
            valStr = "\"" + valStr + "\"";
        }
        String name = column.getName() + " " + mapOpValue(operator) + " " + valStr;
        // Equality and inequality filters get a bold label through Swing's HTML rendering.
        if (operator == ConditionOperator.EQ || operator == ConditionOperator.NE) {
            name = "<html><b>" + name + "</b></html>";
        }
        putValue(NAME, name);
        // The icon name is "filter-" plus the operator's lower-cased string form; ROOT is used so
        // that locale-specific casing rules do not alter it.
        String iconName = ("filter-" + operator).toLowerCase(Locale.ROOT);
        Icon ico = IconRegistry.getInstance().getIconForName(iconName);
        putValue(SMALL_ICON, ico);
    }

    private String mapOpValue(ConditionOperator aOp) {
        return switch (aOp) {
            case LT -> "<";
            case LE -> "≤";
            case EQ -> "≡";
            case NE -> "≠";
            case GE -> "≥";
            case GT -> ">";
            // Operators without a symbol here are shown by their toString text.
            default -> aOp.toString();
        };
    }

    @Override
    public void actionPerformed(ActionEvent aE) {
        ICondition cond = ConditionSimple.builder().column(column.getName()).operator(operator).value(value).build();
        this.controller.addCondition(cond);
    }
}
