/*
 * Builds a Swing action that, when fired, adds one column filter condition to a table view
 * controller. The constructor fixes the column, operator and value, and works out the visible
 * label and icon once. Later, actionPerformed turns those same three into a ConditionSimple.
 */
package net.ralsania.dataviewer.ui.actions;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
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

public final class SimpleFilterAction extends AbstractAction {

	private static final long serialVersionUID = 5716892197112820115L;
	private final transient TableViewController controller;
	private final transient DataTableColumnMeta column;
	private transient IDataValue value;
	private final ConditionOperator operator;

	public SimpleFilterAction(TableViewController aController, DataTableColumnMeta aColumn, IDataValue aValue, ConditionOperator aOperator) {
		controller = aController;
		column = aColumn;
		value = aValue;
		operator = aOperator;
		// The label starts from the raw value. A formatted value shows its formatted text, but the
		// filter keeps its native value, which is why value is not final. String values are
		// quoted. For example, column AGE with GE and 18 gives "AGE ≥ 18".
		String valStr = value.getValue().toString();
		if (value instanceof DataValueFormatted dvf) {
			valStr = dvf.getFormattedValue();
			value = dvf.getNativeValue();
		} else if (value.getType() == DataValueType.STRING) {
			valStr = "\"" + valStr + "\"";
		}
		String name = column.getName() + " " + mapOpValue(operator) + " " + valStr;
		// Equality filters are bolded through Swing's HTML label rendering, for example
		// <html><b>SEX ≡ "M"</b></html>.
		if (operator == ConditionOperator.EQ || operator == ConditionOperator.NE) {
			name = "<html><b>" + name + "</b></html>";
		}
		putValue(Action.NAME, name);
		// The root locale keeps the lowercased icon name independent of the user's default locale.
		String iconName = ("filter-" + operator).toLowerCase(Locale.ROOT);
		Icon ico = IconRegistry.getInstance().getIconForName(iconName);
		putValue(Action.SMALL_ICON, ico);
	}

	private String mapOpValue(ConditionOperator aOp) {
		String s;
		switch (aOp) {
			case LT:
				s = "<";
				break;
			case LE:
				s = "≤";
				break;
			case EQ:
				s = "≡";
				break;
			case NE:
				s = "≠";
				break;
			case GE:
				s = "≥";
				break;
			case GT:
				s = ">";
				break;
			default:
				s = aOp.toString();
				break;
		}
		return s;
	}

	@Override
	public void actionPerformed(ActionEvent aE) {
		ICondition cond = ConditionSimple.builder().column(column.getName()).operator(operator).value(value).build();
		controller.addCondition(cond);
	}
}
