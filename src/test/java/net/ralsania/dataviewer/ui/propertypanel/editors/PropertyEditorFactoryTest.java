/*
 * Checks how property editors get and keep values. The factory's editor for an any-of property
 * lists the options its context resolver returns. A one-of editor keeps a stored value it cannot
 * find among its options, and keeps a null selection after a refresh. PropertyPanel keeps the
 * saved value of a property listed before the property it depends on. Properties are built through
 * the oneOf helper at the end.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.FileSystems;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditorContext;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditorFactory;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;

import org.junit.jupiter.api.Test;

class PropertyEditorFactoryTest {

    @Test
    void anyOfOffersTheResolvedOptions() {
        Property p = Property.forAnyOf("Use Rules", "d", null, List.of()).withDynamicResolverKey("core-check.rules");
        // The resolver answers with one option whose value is the key it was asked for, so a
        // universe of exactly "core-check.rules" shows the editor asked with the property's
        // resolver key.
        PropertyEditorContext ctx = new PropertyEditorContext(FileSystems.getDefault(),
                (aKey, aValues) -> List.of(LabeledOption.of(aKey)), Map::of);
        MultiSelectEditor e = (MultiSelectEditor) PropertyEditorFactory.create(p, "", ctx);
        assertEquals(List.of("core-check.rules"), e.resolveUniverseForTest().stream().map(LabeledOption::value).toList());
    }

    @Test
    void oneOfKeepsAStoredValueMissingFromTheAllowedValues() {
        Property p = oneOf("Level", List.of("Error", "Warning"));
        assertEquals("Info", new OneOfEditor(p, "Info").getValue());
    }

    @Test
    void oneOfRefreshKeepsAnEmptySelection() {
        OneOfEditor e = new OneOfEditor(oneOf("Rule", null).withDynamicResolverKey("rules"), null,
                (aKey, aValues) -> List.of(LabeledOption.of("R1")), Map::of);
        e.refreshFromResolver();
        assertNull(e.getValue());
    }

    @Test
    void panelKeepsTheSavedValueOfADependentListedBeforeItsController() {
        Property a = oneOf("A", List.of("x", "y"));
        Property b = oneOf("B", List.of("b1", "b2")).toBuilder().dependsOn("A")
                .conditionalAllowedValues(Map.of("x", List.of("b1", "b2"))).build();
        Property c = oneOf("C", List.of("c1", "c2")).toBuilder().dependsOn("B")
                .conditionalAllowedValues(Map.of("b1", List.of("c1", "c2"))).build();
        // Listing C, B, A puts each dependent ahead of its controller. With A = x, B may be b1 or
        // b2, and with B = b1, C may be c1 or c2, so the saved c2 is allowed and should still be
        // C's value once the panel is built.
        PropertyPanel panel = new PropertyPanel(List.of(c, b, a), FileSystems.getDefault(),
                Map.of("A", "x", "B", "b1", "C", "c2"));
        assertEquals("c2", panel.getPropertyValuesByName().get("C"));
    }

    private static Property oneOf(String aName, List<String> aAllowed) {
        return Property.builder().name(aName).type(PropertyType.ONE_OF).allowedValues(aAllowed).build();
    }
}
