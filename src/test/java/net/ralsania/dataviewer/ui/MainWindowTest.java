/*
 * Runs the application start-up with a temporary user home, opens a CSV file in the main window,
 * and drives features from there: menus, tool bar, library tree, a filter set by an AI tool call,
 * the convert dialog, the validation tool in the registry and two data-access levels. The AI steps
 * set the direct-mode system property to "only" and send JSON tool calls as user messages, with
 * ask waiting for each turn's Completed event. Swing state is read through onEdt, and the finally
 * block disposes the frame and restores the system properties.
 */
package net.ralsania.dataviewer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.ralsania.ai.agent.AgentEvent;
import net.ralsania.dataviewer.ai.AiAgentService;
import net.ralsania.dataviewer.ai.AiConfig;
import net.ralsania.dataviewer.ai.tools.CoreValidationToolSupport;
import net.ralsania.dataviewer.ui.splash.StartupProgress;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window as the start builds it behind the licence gate, with a CSV file opened in it. */
class MainWindowTest {

  @Test
  void mainWindowOpensCsvFile(@TempDir Path aDir) throws Exception {
    // The test is skipped, not failed, when no display is available.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
    String home = System.getProperty("user.home");
    // Redirecting user.home puts the configuration and anything else written under the user
    // directory into the temporary folder; the old value is restored in finally.
    System.setProperty("user.home", aDir.toString());
    JFrame frame = null;
    try {
      AppConfig.initialize(AppConfig.userDirectory().resolve("config.json"));
      // The licence is marked accepted before start-up so the gate does not stop the main window
      // from being built.
      AppConfig.get().eulaAccepted.set(1);
      ViewerMain.prepareStartup(StartupProgress.NONE);
      System.setProperty(AiAgentService.SP_RALSANIA_AI_DIRECT, "only");
      Path csv = Files.writeString(aDir.resolve("vitals.csv"), "USUBJID,HEIGHT\nS1,170\nS2,182\nS3,165\n");

      ViewerRootPane vrp = onEdt(() -> ViewerMain.buildMainWindow(StartupProgress.NONE));
      frame = (JFrame) SwingUtilities.getWindowAncestor(vrp);
      onEdt(() -> {
        vrp.getController().openFromOs(List.of(csv), null);
        return null;
      });
      TableView tv = null;
      // Opening runs in the background, so this polls every 100 ms for up to 300 times, about 30
      // s, and only accepts a view that already has rows.
      for (int i = 0; i < 300 && tv == null; i++) {
        Thread.sleep(100);
        tv = onEdt(() -> vrp.getAllTableViews().filter(v -> v.getTable().getRowCount() > 0).findFirst().orElse(null));
      }
      assertNotNull(tv, "the CSV file opens as a table");
      TableView table = tv;

      assertTrue(frame.isShowing());
      assertTrue(onEdt(() -> vrp.getJMenuBar().getMenuCount()) > 0, "menus");
      assertTrue(onEdt(() -> hasFilledToolBar(vrp.getContentPane())), "tool bar");
      assertFalse(onEdt(() -> vrp.getLibView().getTreeModel().getLibraries().isEmpty()), "library tree");
      assertEquals(3, (int) onEdt(() -> table.getTable().getRowCount()));
      assertTrue(onEdt(() -> table.getDataTableMeta().containsColumn("HEIGHT")));

      // A filter set by a direct AI tool call is reported once the view has reloaded the table.
      List<AgentEvent> events = new CopyOnWriteArrayList<>();
      AiAgentService.getInstance().setEventListener(events::add);
      // HEIGHT > 168 keeps 170 and 182 and drops 165, so the tool reports two rows.
      ask(events, "{\"tool\": \"setFilter\", \"arguments\": {\"column\": \"HEIGHT\", \"operator\": \"GT\", \"value\": 168}}");
      assertTrue(events.stream().anyMatch(e -> e instanceof AgentEvent.ToolCallCompleted c && c.resultSummary().contains("\"rowCount\":2,")), events.toString());
      assertEquals(2, (int) onEdt(() -> table.getTable().getRowCount()));

      // Convert Data without expansion converts the dataset into the chosen format (CSV by default).
      Path copy = aDir.resolve("copy.csv");
      // invokeLater, not onEdt, so the test thread is not held while convertData runs and can go
      // on to look for its dialog.
      SwingUtilities.invokeLater(() -> vrp.getController().convertData());
      Window dlg = null;
      for (int i = 0; i < 100 && dlg == null; i++) {
        Thread.sleep(100);
        // Takes the first showing dialog among all windows.
        dlg = onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof Dialog && w.isShowing()).findFirst().orElse(null));
      }
      assertNotNull(dlg, "convert dialog");
      Window d = dlg;
      onEdt(() -> {
        List<JTextComponent> fields = all(d, JTextComponent.class, new ArrayList<>());
        // Fields are taken in the depth-first order all returns: the first is the input path, the
        // second the output name without extension, and the expected file is copy.csv.
        fields.get(0).setText(csv.toString());
        fields.get(1).setText(aDir.resolve("copy").toString());
        all(d, JButton.class, new ArrayList<>()).stream().filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow().doClick();
        return null;
      });
      // S3,165 is the row the filter hides in the view, so its presence shows the conversion read
      // the file itself; the wait is up to about 10 s.
      for (int i = 0; i < 100 && !(Files.exists(copy) && Files.readString(copy).contains("S3,165")); i++) {
        Thread.sleep(100);
      }
      assertTrue(Files.exists(copy) && Files.readString(copy).contains("S3,165"), "converted file");

      // The CORE validation tool the assistant gets is its contributor's (confirmed, feature-gated).
      assertInstanceOf(CoreValidationToolSupport.RunCoreValidationTool.class,
          AiAgentService.getInstance().getRegistry().get("runCoreValidation"));

      // At "Statistics only" a summary of the filtered table is refused with the policy's message.
      AiConfig.current().aiDataAccess.set("STATISTICS");
      // The changed access level is applied by rebuilding the assistant before the next call.
      AiAgentService.getInstance().reinitialize();
      // The view is still filtered, which is why a frequency table is refused at this level.
      ask(events, "{\"tool\": \"getFrequencyTable\", \"arguments\": {\"variables\": [\"HEIGHT\"]}}");
      assertTrue(events.stream().anyMatch(e -> e instanceof AgentEvent.AgentText t
          && t.text().contains("only ONE variable of an unfiltered data set")), events.toString());

      // With data access "Metadata only" the rebuilt assistant refuses row values with the policy's message.
      AiConfig.current().aiDataAccess.set("NONE");
      AiAgentService.getInstance().reinitialize();
      ask(events, "{\"tool\": \"getSampleData\", \"arguments\": {}}");
      assertTrue(events.stream().anyMatch(e -> e instanceof AgentEvent.AgentText t
          && t.text().contains("at the data access level NONE they are not shared with you")), events.toString());
    } finally {
      if (frame != null) {
        JFrame f = frame;
        // The frame is disposed on the event thread.
        SwingUtilities.invokeAndWait(f::dispose);
      }
      System.setProperty("user.home", home);
      System.clearProperty(AiAgentService.SP_RALSANIA_AI_DIRECT);
    }
  }

  /** Sends a tool call to the assistant (direct mode) and waits up to 10 s for the turn to complete. */
  private static void ask(List<AgentEvent> aEvents, String aToolCall) throws InterruptedException {
    // Events from earlier turns are cleared so the Completed check and the caller's assertions see
    // only this turn.
    aEvents.clear();
    AiAgentService.getInstance().submitUserMessage(aToolCall);
    // Waits up to 100 × 100 ms; if no Completed event arrives it returns anyway and leaves the
    // failure to the caller's assertion.
    for (int i = 0; i < 100 && aEvents.stream().noneMatch(AgentEvent.Completed.class::isInstance); i++) {
      Thread.sleep(100);
    }
  }

  /**
   * Searches the component tree depth-first and returns true for the first tool bar that has
   * components; any other container, including an empty tool bar, is searched inside.
   */
  private static boolean hasFilledToolBar(Container aParent) {
    for (Component c : aParent.getComponents()) {
      if (c instanceof JToolBar tb && tb.getComponentCount() > 0 || c instanceof Container k && hasFilledToolBar(k)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects matches depth-first into aFound, a parent before its children, which fixes the order
   * callers index into.
   */
  private static <T> List<T> all(Container aParent, Class<T> aType, List<T> aFound) {
    for (Component c : aParent.getComponents()) {
      if (aType.isInstance(c)) {
        aFound.add(aType.cast(c));
      }
      if (c instanceof Container k) {
        all(k, aType, aFound);
      }
    }
    return aFound;
  }

  /**
   * Runs the callable on the event thread and returns its result; an exception it throws comes
   * back from task.get wrapped in an ExecutionException.
   */
  private static <T> T onEdt(Callable<T> aTask) throws Exception {
    FutureTask<T> task = new FutureTask<>(aTask);
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }
}
