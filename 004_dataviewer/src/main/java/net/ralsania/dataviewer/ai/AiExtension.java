package net.ralsania.dataviewer.ai;

import java.util.List;
import java.util.Set;

import net.ralsania.dataviewer.ai.layout.ChatBottomLayoutAction;
import net.ralsania.dataviewer.ai.layout.ChatRightLayoutAction;
import net.ralsania.dataviewer.ai.layout.ClassicNoAiLayoutAction;
import net.ralsania.dataviewer.ai.settings.AiRuntime;
import net.ralsania.dataviewer.ai.settings.AiSettingsGroups;
import net.ralsania.dataviewer.ai.spi.AiContributions;
import net.ralsania.dataviewer.ai.tools.CoreValidationToolSupport;
import net.ralsania.dataviewer.ext.Availability;
import net.ralsania.dataviewer.ext.ExtensionContext;
import net.ralsania.dataviewer.ext.UiExtension;
import net.ralsania.dataviewer.ext.ViewRegistrar;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.settings.SettingsGroupContribution;
import net.ralsania.dataviewer.ui.splash.StartupProgress;

/**
 * The AI layer as a UI module: declares its configuration paths, registers its view kind
 * ({@code "chat"}) with the panel factory and installs the chat action, the layout actions, the
 * settings groups and the core validation tool contributor.
 * <p>
 * {@link #availability()} probes the agent loop, the Markdown parser and the GFM tables extension;
 * the first missing class makes the layer unavailable.
 */
public final class AiExtension implements UiExtension
{
  /** Id of the extension. */
  public static final String ID = "ralsania-databrowser-ai";

  /** Config registry key of the assistant ({@code ai.*}). */
  public static final String CONFIG_KEY = "ai";

  /** Keys of the actions this extension declares. */
  public static final Set<String> ACTION_KEYS = Set.of(
      "aiChat", "classicNoAiLayout", "chatRightLayout", "chatBottomLayout");

  /** Classes whose absence means the layer must stay inactive. */
  static final List<String> PROBED_CLASSES = List.of(
      "net.ralsania.ai.agent.AgentLoop",
      "org.commonmark.parser.Parser",
      "org.commonmark.ext.gfm.tables.TablesExtension");

  @Override
  public String id()
  {
    return ID;
  }

  @Override
  public String configKey()
  {
    return CONFIG_KEY;
  }

  @Override
  public String name()
  {
    return "AI assistant";
  }

  @Override
  public int order()
  {
    return 30;
  }

  @Override
  public Set<String> viewKinds()
  {
    return Set.of("chat");
  }

  @Override
  public Set<String> configPaths()
  {
    // Must match the elements AiConfig registers; both sides list the same ai.* paths.
    return AiConfigPaths.all();
  }

  /**
   * Builds an AiConfig only for its side effect of registering the elements.
   */
  @Override
  public void declareConfig(final AppConfig aConfig)
  {
    // registers every setting of the layer on the controller
    AiConfig.over(aConfig);
  }

  @Override
  public Availability availability()
  {
    // Classes are probed through this extension's own loader, so availability reflects what this
    // module can see.
    ClassLoader loader = AiExtension.class.getClassLoader();
    for (String name : PROBED_CLASSES)
    {
      // Stops at the first missing class and returns its result, so only that class is reported.
      Availability a = Availability.ofClass(name, loader);
      if (!a.present())
      {
        return a;
      }
    }
    return Availability.available();
  }

  @Override
  public void registerViews(final ViewRegistrar aViews)
  {
    aViews.register("chat", ChatPanel::new);
  }

  @Override
  public void install(final ExtensionContext aContext)
  {
    ViewerRootPane pane = aContext.pane();
    aContext.addAction("tools.ai", new AiChatAction(aContext.controller()));
    // the three layout variants
    aContext.addAction("display.perspective.extensions", new ClassicNoAiLayoutAction(aContext.controller()));
    aContext.addAction("display.perspective.extensions", new ChatRightLayoutAction(aContext.controller()));
    aContext.addAction("display.perspective.extensions", new ChatBottomLayoutAction(aContext.controller()));
    // The settings groups are bound to the runtime installed on this pane.
    aContext.addHook(SettingsGroupContribution.class,
        AiSettingsGroups.over(AiRuntime.installed(pane)));
    // The core validation tool contributor is registered globally, beyond this context.
    AiContributions.register(CoreValidationToolSupport.contributor());
  }

  @Override
  public void onApplicationStarted(final ViewerRootPane aPane, final StartupProgress aProgress)
  {
    // 0.82 is this step's position on the startup progress bar.
    aProgress.step("Starting AI assistant \u2026", 0.82);
    // The service must exist before an already created chat panel attaches to it.
    AiAgentService.initialize(aPane);
    // peek only returns a panel that already exists; if none is open yet, nothing is attached
    // here.
    if (ViewRegistry.get().peek("chat") instanceof ChatPanel chat)
    {
      chat.attachToService();
      chat.refreshGreeting();
    }
  }
}
