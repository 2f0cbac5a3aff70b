/*
 * Runs the viewer's sortTable tool from a strict JSON message through an AgentLoop whose
 * DirectCallAdapter gets no model, against a CSV table opened through a StandardConnection
 * manager. The run helper builds dynamic proxies for AgentUiBridge and ViewerAgentContext. The
 * bridge's setOrder stores the manager's reordered table in a shared AtomicReference, and the
 * tests read the sorted rows back from it. The merge tests skip the loop and call the supplemental
 * merge tools directly with a context from mergeContext, whose bridge answers every merge with a
 * canned MergeResult; they then check the JSON text the tools return.
 */
package net.ralsania.dataviewer.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.ai.adapter.direct.DirectCallAdapter;
import net.ralsania.ai.agent.AgentConfig;
import net.ralsania.ai.agent.AgentEvent;
import net.ralsania.ai.agent.AgentLoop;
import net.ralsania.ai.agent.ToolErrorPolicy;
import net.ralsania.ai.tool.ToolRegistry;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ai.tools.MergeSupplementalsDmTool;
import net.ralsania.dataviewer.ai.tools.MergeSupplementalsTool;
import net.ralsania.dataviewer.ai.tools.SortTableTool;
import net.ralsania.dataviewer.connections.StandardConnection;

/**
 * Direct mode ({@code RALSANIA_AI_DIRECT=only}): a JSON tool call runs the viewer's tool on a table the
 * manager opened, with no model. The UI bridge applies the order through the manager, as the table
 * view does.
 */
class DirectModeToolTest {

    @TempDir
    Path dir;

    /**
     * The unchecked cast holds because the proxy implements exactly aType.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> aType, InvocationHandler aHandler) {
        // Every interface call on the proxy reaches aHandler, and the handlers below switch on the
        // method name alone.
        return (T) Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] {aType}, aHandler);
    }

    /**
     * Registers only SortTableTool, runs one message and returns the events in the order they were
     * emitted. aView starts as the opened table and ends as whatever table the last setOrder
     * produced, so callers read the result from it.
     */
    private List<AgentEvent> run(String aMessage, AtomicReference<IDataTableRef> aView) throws Exception {
        IDataTableManager m = new StandardConnection().getManager();
        // Rows S-1/29, S-2/41, S-3/35 are chosen so that a descending AGE sort differs from file
        // order.
        IDataTableRef t = m.getDataTableRef(
                Files.writeString(dir.resolve("vs.csv"), "USUBJID,AGE\nS-1,29\nS-2,41\nS-3,35\n").toUri(), null);
        aView.set(t);
        // Any bridge method not listed throws UnsupportedOperationException, so a tool reaching an
        // unexpected UI call surfaces in the events instead of getting a silent null.
        AgentUiBridge ui = proxy(AgentUiBridge.class, (p, method, args) -> switch (method.getName()) {
            case "setOrder" -> {
                // args[1] is taken as the order. The manager returns a new ref for the reordered
                // table, and storing it makes currentTable and effectiveOrder reflect the sort, as
                // the table view would.
                aView.set(m.updateDataTable(t, null, (DataTableOrder) args[1]));
                yield null;
            }
            case "currentTable" -> aView.get();
            case "effectiveOrder" -> aView.get().getMetaData().getOrder();
            case "focusTable" -> true;
            case "describeTab" -> new AgentUiBridge.TabDescription("WORK", true, null, List.of(), List.of());
            default -> throw new UnsupportedOperationException(method.getName());
        });
        // focusedTable and findOpenTable resolve to the original table t, not to the reordered one
        // held in aView.
        ViewerAgentContext ctx = proxy(ViewerAgentContext.class, (p, method, args) -> switch (method.getName()) {
            case "focusedTable", "findOpenTable" -> t;
            case "openTables" -> List.of(t);
            case "openLibraries" -> List.of();
            case "ui" -> ui;
            case "policy" -> AiPolicy.unrestricted();
            default -> throw new UnsupportedOperationException(method.getName());
        });
        ToolRegistry<ViewerAgentContext> reg = new ToolRegistry<>();
        reg.register(new SortTableTool());
        List<AgentEvent> events = new ArrayList<>();
        // VERBATIM is the error policy the second test relies on: it expects the tool's own
        // message text to appear in an AgentText event. The AtomicBoolean passed in is never set
        // here.
        new AgentLoop<>(new DirectCallAdapter(null, null, reg), reg, ctx, new AgentConfig(5, 40, "", ToolErrorPolicy.VERBATIM), events::add)
                .processMessage(aMessage, new AtomicBoolean());
        return events;
    }

    @Test
    void jsonToolCallSortsTheOpenTable() throws Exception {
        AtomicReference<IDataTableRef> view = new AtomicReference<>();
        List<AgentEvent> events = run("{\"tool\": \"sortTable\", \"arguments\": "
                + "{\"columns\": [{\"column\": \"AGE\", \"direction\": \"DESC\"}]}}", view);
        // The events list is the failure message, so a failing run prints every event it produced.
        assertTrue(events.stream().anyMatch(e -> e instanceof AgentEvent.ToolCallCompleted c && c.success()), events.toString());
        assertInstanceOf(AgentEvent.Completed.class, events.getLast());
        // Reads from the ref held in view rather than t, so the check sees the order the manager
        // applied.
        IDataTablePage p = view.get().getManager().getRecords(view.get(), 0, -1);
        List<String> ids = new ArrayList<>();
        for (int r = 0; r < p.getRowCount(); r++) {
            // Column 0 is USUBJID.
            ids.add(p.getDataValue(r, 0).getValueAsString());
        }
        // AGE descending is 41, 35, 29, which gives S-2, S-3, S-1.
        assertEquals(List.of("S-2", "S-3", "S-1"), ids);
    }

    @Test
    void toolErrorAndNonStrictJsonAreAnsweredAsText() throws Exception {
        AtomicReference<IDataTableRef> view = new AtomicReference<>();
        // NOPE is not a column of vs.csv. The run rewrites the same file and reuses view.
        List<AgentEvent> bad = run("{\"tool\": \"sortTable\", \"arguments\": {\"columns\": [{\"column\": \"NOPE\"}]}}", view);
        assertTrue(bad.stream().anyMatch(e -> e instanceof AgentEvent.AgentText t && t.text().contains("Column not found: NOPE")),
                bad.toString());
        // an extra key makes it no direct call: without a model only the hint comes back
        List<AgentEvent> loose = run("{\"tool\": \"sortTable\", \"note\": 1}", view);
        assertTrue(loose.stream().anyMatch(e -> e instanceof AgentEvent.AgentText t && t.text().contains("/help")));
        // No ToolCallStarted event shows the tool was never invoked for the loose message.
        assertTrue(loose.stream().noneMatch(AgentEvent.ToolCallStarted.class::isInstance));
    }

    @Test
    void supplementalMergeReportsItsMergeErrors() throws Exception {
        // The base table is opened by a fresh manager; only the supplemental file is written to
        // disk without being opened.
        IDataTableManager m = new StandardConnection().getManager();
        IDataTableRef ae = m.getDataTableRef(Files.writeString(dir.resolve("ae.csv"),
                "STUDYID,USUBJID,DOMAIN,AESEQ\nS,1,AE,1\n").toUri(), null);
        // The second qualifier row names AESEQ, which is also a column of ae.csv, and the test
        // expects it among skippedQualifiers. mergeErrors instead come straight from the canned
        // result.
        Files.writeString(dir.resolve("suppae.csv"), "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,QNAM,QLABEL,QVAL\n"
                + "S,AE,1,AESEQ,1,AETRTEM,Treatment Emergent,Y\nS,AE,1,AESEQ,1,AESEQ,Sequence,9\n");
        // The tool runs outside any AgentLoop with an empty arguments object, so everything it
        // merges comes from the focused table and the bridge.
        String out = new MergeSupplementalsTool().execute(JsonNodeFactory.instance.objectNode(), mergeContext(ae,
                new AgentUiBridge.MergeResult(1, 5, List.of("AETRTEM"), List.of("AETRTEM: duplicate subject"))));
        assertTrue(out.contains("\"mergeErrors\":[\"AETRTEM: duplicate subject\"]"), out);
        assertTrue(out.contains("\"skippedQualifiers\":[\"AESEQ\"]"), out);
    }

    @Test
    void subjectMergeReportsItsSkippedQualifiers() throws Exception {
        IDataTableManager m = new StandardConnection().getManager();
        IDataTableRef ae = m.getDataTableRef(Files.writeString(dir.resolve("ae.csv"),
                "STUDYID,USUBJID,AGE\nS,1,30\n").toUri(), null);
        // AGE is already a column of the base table, so the test expects it to be skipped while
        // RACE1 is merged.
        Files.writeString(dir.resolve("suppdm.csv"), "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,QNAM,QLABEL,QVAL\n"
                + "S,DM,1,,,RACE1,Race 1,ASIAN\nS,DM,1,,,AGE,Age,31\n");
        String out = new MergeSupplementalsDmTool().execute(JsonNodeFactory.instance.objectNode(),
                mergeContext(ae, new AgentUiBridge.MergeResult(1, 4, List.of("RACE1"), List.of())));
        assertTrue(out.contains("\"skippedQualifiers\":[\"AGE\"]"), out);
    }

    /** A context whose focused table is the given one and whose UI answers a merge with the given result. */
    private static ViewerAgentContext mergeContext(IDataTableRef aTable, AgentUiBridge.MergeResult aResult) {
        // Only merge-related bridge calls are answered; setOrder or currentTable would throw
        // UnsupportedOperationException.
        AgentUiBridge ui = proxy(AgentUiBridge.class, (p, method, args) -> switch (method.getName()) {
            case "applyMergedToBase" -> aResult;
            case "effectiveOrder" -> aTable.getMetaData().getOrder();
            case "focusTable" -> true;
            case "describeTab" -> new AgentUiBridge.TabDescription("WORK", true, null, List.of(), List.of());
            default -> throw new UnsupportedOperationException(method.getName());
        });
        // Only focusedTable, ui and policy are answered, so a merge tool that asks for openTables
        // or findOpenTable throws.
        return proxy(ViewerAgentContext.class, (p, method, args) -> switch (method.getName()) {
            case "focusedTable" -> aTable;
            case "ui" -> ui;
            case "policy" -> AiPolicy.unrestricted();
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }
}
