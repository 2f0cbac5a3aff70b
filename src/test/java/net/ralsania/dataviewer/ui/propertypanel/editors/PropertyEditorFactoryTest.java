package net.ralsania.dataviewer.ui.propertypanel.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.FileSystems;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditorContext;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditorFactory;

import org.junit.jupiter.api.Test;

class PropertyEditorFactoryTest {

    @Test
    void anyOfOffersTheResolvedOptions() {
        Property p = Property.forAnyOf("Use Rules", "d", null, List.of()).withDynamicResolverKey("core-check.rules");
        PropertyEditorContext ctx = new PropertyEditorContext(FileSystems.getDefault(),
                (aKey, aValues) -> List.of(LabeledOption.of(aKey)), Map::of);
        MultiSelectEditor e = (MultiSelectEditor) PropertyEditorFactory.create(p, "", ctx);
        assertEquals(List.of("core-check.rules"), e.resolveUniverseForTest().stream().map(LabeledOption::value).toList());
    }
}
