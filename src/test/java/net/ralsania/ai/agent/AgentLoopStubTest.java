/*
 * Runs agent chat turns against a local LLM stub server, launched once for all tests as a separate
 * Java process, and checks the events the loop emits. A sort tool records each column it is asked
 * for in the shared context list, so tests can see which tool calls actually ran. The tests cover
 * a tool call through both the ClaudeAdapter and the OpenAiAdapter, an HTTP error, an audio
 * transcription, the tool-call limit and a declined confirmation. The last two use in-process
 * models that ask for another call on every request.
 */
package net.ralsania.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ralsania.ai.adapter.LlmAdapter;
import net.ralsania.ai.adapter.LlmAdapter.Message;
import net.ralsania.ai.adapter.LlmAdapter.Response;
import net.ralsania.ai.adapter.LlmAdapter.ToolCall;
import net.ralsania.ai.adapter.LlmAdapter.Usage;
import net.ralsania.ai.adapter.claude.ClaudeAdapter;
import net.ralsania.ai.adapter.openai.OpenAiAdapter;
import net.ralsania.ai.adapter.stt.AudioClip;
import net.ralsania.ai.adapter.stt.WhisperAdapter;
import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolRegistry;
import net.ralsania.ai.util.JsonSchemas;

/** Chat turns through the stand-in {@code stubs/LlmStubServer.java}. */
class AgentLoopStubTest {

    private static Process stub;
    private static String url;

    @BeforeAll
    static void startStub() throws IOException {
        // Uses the running JVM's own java launcher, so the stub's source file runs on the same
        // Java installation.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, "stubs/LlmStubServer.java", "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Lines before the one holding the URL are skipped; if the process ends first, line is
        // null and the substring below throws, failing setup.
        while ((line = out.readLine()) != null && !line.contains("http://")) {
            // launcher output
        }
        url = line.substring(line.indexOf("http://"));
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /** Records its calls; {@code "sortTable"} with confirmation when asked. */
    private static final class SortTool implements Tool<List<String>> {
        private final boolean confirm;

        SortTool(boolean aConfirm) {
            confirm = aConfirm;
        }

        @Override
        public ToolDefinition getDefinition() {
            var schema = JsonSchemas.object();
            JsonSchemas.property(schema, "column", JsonSchemas.stringSchema(), "Column to sort by.");
            // The last argument is the tool's confirmation flag from the constructor, which the
            // declined-confirmation test sets.
            return new ToolDefinition("sortTable", "Sorts the table.", schema, confirm);
        }

        @Override
        public String execute(JsonNode aArguments, List<String> aContext) {
            // The context list is the one handed to AgentLoop, so a test reads the recorded
            // columns afterwards.
            aContext.add(aArguments.path("column").asText());
            return "{\"sortedBy\":\"" + aArguments.path("column").asText() + "\"}";
        }
    }

    private static List<AgentEvent> turn(LlmAdapter aLlm, Tool<List<String>> aTool, List<String> aCalls,
            int aMaxCalls, String aText) {
        ToolRegistry<List<String>> reg = new ToolRegistry<>();
        reg.register(aTool);
        List<AgentEvent> events = new ArrayList<>();
        // The fresh AtomicBoolean is never set by these tests, so no turn is cancelled from
        // outside.
        new AgentLoop<>(aLlm, reg, aCalls, new AgentConfig(aMaxCalls, 40, "You sort tables.", ToolErrorPolicy.VERBATIM), events::add)
                .processMessage(aText, new AtomicBoolean());
        return events;
    }

    @Test
    void toolCallTurnThroughBothWireFormats() {
        // Both adapters point at the same stub, the OpenAI one under /v1, so one loop body checks
        // two wire formats.
        for (LlmAdapter llm : List.of(
                ClaudeAdapter.builder().apiKey("k").model("stub").maxTokens(100).endpoint(url).build(),
                OpenAiAdapter.builder().apiKey("k").endpoint(url + "/v1").build())) {
            List<String> calls = new ArrayList<>();
            List<AgentEvent> events = turn(llm, new SortTool(false), calls, 5,
                    "{\"tool\": \"sortTable\", \"arguments\": {\"column\": \"AGE\"}}");
            assertEquals(List.of("AGE"), calls);
            // The completed event must carry the id of the first started event, the tool name,
            // success and the tool's exact output.
            assertTrue(events.contains(new AgentEvent.ToolCallCompleted(
                    ((AgentEvent.ToolCallStarted) events.stream().filter(AgentEvent.ToolCallStarted.class::isInstance)
                            .findFirst().orElseThrow()).toolCallId(), "sortTable", true, "{\"sortedBy\":\"AGE\"}")));
            // The expected final text contains the tool output, so the tool result must reach the
            // stub's second reply; the events are printed on failure.
            assertTrue(events.contains(new AgentEvent.AgentTextComplete("The tool returned: {\"sortedBy\":\"AGE\"}")),
                    events.toString());
            assertTrue(events.stream().anyMatch(e -> e instanceof AgentEvent.UsageUpdate u && u.inputTokens() > 0));
            // Completed must be the very last event.
            assertInstanceOf(AgentEvent.Completed.class, events.getLast());
        }
    }

    @Test
    void serviceErrorEndsTheTurnWithItsMessage() {
        // The turn is built with an empty API key and is expected to end in an Error carrying the
        // service's status and text.
        List<AgentEvent> events = turn(ClaudeAdapter.builder().apiKey("").endpoint(url).build(),
                new SortTool(false), new ArrayList<>(), 5, "hello");
        AgentEvent.Error err = assertInstanceOf(AgentEvent.Error.class, events.getLast());
        assertEquals("HTTP 401: no API key", err.message());
    }

    @Test
    void whisperTranscribesTheUploadedClip() throws Exception {
        String text = WhisperAdapter.builder().apiKey("k").endpoint(url).model("whisper-1").build()
                .transcribe(AudioClip.wav(new byte[100]), "de", new AtomicBoolean());
        // The expected reply names the clip's 100 bytes, its media type, the model and the
        // language, so each of them must reach the upload.
        assertEquals("Transcribed 100 bytes of audio/wav with whisper-1 in de.", text);
    }

    /** A model that asks for one more sortTable call on every request. */
    private static LlmAdapter greedyModel() {
        // A one-element array lets the lambda bump the counter, since captured locals must be
        // effectively final; requests get call ids c1, c2 and so on, with columns C1, C2 and so
        // on.
        int[] n = {0};
        return (aSystem, aMessages, aTools, aDelta, aCancel) -> new Response("", List.of(
                new ToolCall("c" + ++n[0], "sortTable", JsonNodeFactory.instance.objectNode().put("column", "C" + n[0]))),
                Usage.NONE);
    }

    @Test
    void toolCallLimitStopsTheTurn() {
        List<String> calls = new ArrayList<>();
        List<AgentEvent> events = turn(greedyModel(), new SortTool(false), calls, 2, "sort");
        // With a limit of 2 exactly the first two requested calls run, and the turn ends in an
        // Error rather than Completed.
        assertEquals(List.of("C1", "C2"), calls);
        assertInstanceOf(AgentEvent.Error.class, events.getLast());
    }

    @Test
    void declinedConfirmationDoesNotRunTheTool() {
        List<String> calls = new ArrayList<>();
        List<Message> seen = new ArrayList<>();
        LlmAdapter greedy = greedyModel();
        LlmAdapter model = (aSystem, aMessages, aTools, aDelta, aCancel) -> {
            seen.addAll(aMessages);
            // The first request holds only the user message and gets one tool call; any later
            // request gets plain text with no calls, which lets the turn finish.
            return aMessages.size() == 1 ? greedy.chat(aSystem, aMessages, aTools, aDelta, aCancel)
                    : new Response("ok", List.of(), Usage.NONE);
        };
        ToolRegistry<List<String>> reg = new ToolRegistry<>();
        reg.register(new SortTool(true));
        List<AgentEvent> events = new ArrayList<>();
        new AgentLoop<>(model, reg, calls, new AgentConfig(5, 40, "", ToolErrorPolicy.VERBATIM), e -> {
            events.add(e);
            if (e instanceof AgentEvent.ConfirmationRequired r) {
                // Completing the future with false declines the call.
                r.response().complete(false);
            }
        }).processMessage("sort", new AtomicBoolean());
        assertTrue(calls.isEmpty());
        // The last message the model saw carries the error flag, from the declined call.
        assertTrue(seen.getLast().error());
        // the declined call gets its own row: started before the confirmation is asked
        List<Class<?>> kinds = events.stream().<Class<?>>map(Object::getClass).toList();
        int started = kinds.indexOf(AgentEvent.ToolCallStarted.class);
        assertTrue(started >= 0 && started < kinds.indexOf(AgentEvent.ConfirmationRequired.class), kinds.toString());
        assertInstanceOf(AgentEvent.Completed.class, events.getLast());
    }
}
