package net.ralsania.dataviewer.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatPropertiesLaf;
import com.formdev.flatlaf.IntelliJTheme;
import com.formdev.flatlaf.intellijthemes.FlatAllIJThemes;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.LookAndFeel;

import org.jspecify.annotations.Nullable;

/**
 * The Swing look and feels the user can choose from: the FlatLaf core themes,
 * the FlatLaf IntelliJ themes and the theme files found in the theme
 * directories.
 *
 * <p>Build one with {@link #load(List)}; a theme file that cannot be loaded is
 * left out and reported through {@link #failures()} instead.</p>
 */
public final class ThemeCatalog {

   private static final System.Logger LOGGER = System.getLogger(ThemeCatalog.class.getName());

   /** The {@link ThemeInfo#id()} prefix of a theme loaded from a file. */
   public static final String FILE_PREFIX = "file:";

   /** The ids of the default light and dark themes. */
   public static final String DEFAULT_LIGHT = "FlatMacLightLaf";
   public static final String DEFAULT_DARK = "FlatMacDarkLaf";

   private static final String PROPERTIES_SUFFIX = ".properties";
   private static final String JSON_SUFFIX = ".json";
   private static final Pattern LIGHT_DARK = Pattern.compile("\\b(light|dark)\\b", Pattern.CASE_INSENSITIVE);

   /** A selectable look and feel. */
   public record ThemeInfo(String id, String name, boolean dark, Source source, @Nullable String className, @Nullable Path file) {
      public enum Source {
         /** Shipped with flatlaf-core. */
         CORE,
         /** A FlatLaf IntelliJ theme. */
         INTELLIJ,
         /** A theme file loaded from a theme directory. */
         FILE,
      }

      @Override
      public String toString() {
         return name;
      }
   }

   /** A theme file that could not be loaded, together with the reason. */
   public record Failure(Path file, String error) { }

   // The themes FlatLaf core ships, in light/dark pairs; partnerOf relies on
   // this order.
   private static final List<ThemeInfo> CORE = List.of(
         core("com.formdev.flatlaf.themes.FlatMacLightLaf", "macOS Light", false),
         core("com.formdev.flatlaf.themes.FlatMacDarkLaf", "macOS Dark", true),
         core("com.formdev.flatlaf.FlatLightLaf", "Flat Light", false),
         core("com.formdev.flatlaf.FlatDarkLaf", "Flat Dark", true),
         core("com.formdev.flatlaf.FlatIntelliJLaf", "IntelliJ", false),
         core("com.formdev.flatlaf.FlatDarculaLaf", "Darcula", true));

   private final List<ThemeInfo> themes;
   private final Map<String, ThemeInfo> byId;
   private final List<Failure> failures;

   /**
    * Keeps the first theme of each id, so a core or IntelliJ theme is never replaced by a later
    * entry with the same id; all() still lists every entry.
    */
   private ThemeCatalog(List<ThemeInfo> aThemes, List<Failure> aFailures) {
      themes = List.copyOf(aThemes);
      var ids = new LinkedHashMap<String, ThemeInfo>();
      for (var t : themes) {
         ids.putIfAbsent(t.id(), t);
      }
      byId = Collections.unmodifiableMap(ids);
      failures = List.copyOf(aFailures);
   }

   private static ThemeInfo core(String aClassName, String aName, boolean aDark) {
      return new ThemeInfo(simpleName(aClassName), aName, aDark, ThemeInfo.Source.CORE, aClassName, null);
   }

   /**
    * Builds the catalogue from the FlatLaf core themes, the FlatLaf IntelliJ
    * themes whose classes load and the theme files in {@code aThemeDirs}.
    *
    * <p>A theme file's name comes from its content; the file name is only a
    * fallback. Of files with the same name in several directories, the last
    * directory wins.</p>
    *
    * <p>A theme file that cannot be read is left out and reported through
    * {@link #failures()}.</p>
    */
   public static ThemeCatalog load(List<Path> aThemeDirs) {
      var all = new ArrayList<>(CORE);
      for (var laf : FlatAllIJThemes.INFOS) {
         // Only the class is probed, not instantiated; a theme whose class
         // cannot be found or linked is left out.
         if (isLoadable(laf.getClassName())) {
            // The id is the simple class name, the same form the core themes use, so the default
            // ids match the core macOS themes.
            all.add(new ThemeInfo(simpleName(laf.getClassName()), laf.getName(), laf.isDark(), ThemeInfo.Source.INTELLIJ, laf.getClassName(), null));
         } else {
            LOGGER.log(System.Logger.Level.DEBUG, "FlatLaf theme {0} ({1}) does not load; left out", laf.getName(),
                  laf.getClassName());
         }
      }
      var failed = new ArrayList<Failure>();
      for (var file : themeFiles(aThemeDirs)) {
         try {
            all.add(readFile(file));
         } catch (IOException | RuntimeException ex) {
            // Some exceptions carry no message; the exception's own text is used then, so a
            // failure never has a null error.
            var error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            failed.add(new Failure(file, error));
            LOGGER.log(System.Logger.Level.WARNING, "Theme file {0} cannot be loaded: {1}", file, error);
         }
      }
      return new ThemeCatalog(all, failed);
   }

   private static boolean isLoadable(String aClassName) {
      try {
         // Passing false loads the class without running its static initialisers; only a missing
         // or unlinkable class counts as not loadable.
         Class.forName(aClassName, false, ThemeCatalog.class.getClassLoader());
      } catch (ClassNotFoundException | LinkageError e) {
         return false;
      }
      return true;
   }

   /**
    * The theme files of all given directories, one entry per file name - the
    * last directory wins - sorted by file name.
    */
   private static List<Path> themeFiles(List<Path> aThemeDirs) {
      var byName = new LinkedHashMap<String, Path>();
      // Paths are made absolute and normalised before the duplicate check, so the same directory
      // given twice is listed only once.
      for (var d : aThemeDirs.stream().map(p -> p.toAbsolutePath().normalize()).distinct().toList()) {
         if (!Files.isDirectory(d)) {
            continue;
         }
         try (var dir = Files.newDirectoryStream(d)) {
            for (var p : dir) {
               var n = p.getFileName().toString();
               if (Files.isRegularFile(p) && !n.startsWith(".") && isThemeFileName(n)) {
                  // A later directory replaces an earlier one's file of the same name; names
                  // differing only in case stay separate entries.
                  byName.put(n, p);
               }
            }
         } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "The theme files in {0} cannot be listed: {1}", d, ex.getMessage());
         }
      }
      // Sorting by file name makes the order of file themes independent of directory listing
      // order.
      return byName.keySet().stream().sorted().map(byName::get).toList();
   }

   private static boolean isThemeFileName(String aName) {
      var n = aName.toLowerCase(Locale.ROOT);

      return n.endsWith(PROPERTIES_SUFFIX) || n.endsWith(JSON_SUFFIX);
   }

   private static boolean isJson(Path aFile) {
      return aFile.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(JSON_SUFFIX);
   }

   private static ThemeInfo readFile(Path aFile) throws IOException {
      var fileName = aFile.getFileName().toString();
      var bytes = Files.readAllBytes(aFile);
      // The fallback is the file name without its suffix; isThemeFileName matched the suffix
      // case-insensitively, so the suffix length alone gives the cut.
      var fallbackName = isJson(aFile)
            ? fileName.substring(0, fileName.length() - JSON_SUFFIX.length())
            : fileName.substring(0, fileName.length() - PROPERTIES_SUFFIX.length());
      // Drop a trailing ".theme" as in "Name.theme.json".
      if (fallbackName.toLowerCase(Locale.ROOT).endsWith(".theme")) {
         fallbackName = fallbackName.substring(0, fallbackName.length() - ".theme".length());
      }
      // Only a file that declares its base (JSON "dark", properties
      // "@baseTheme") is trusted to know whether it is dark; otherwise the
      // background decides.
      final boolean declared;
      final String name;
      final FlatLaf laf;

      if (isJson(aFile)) {
         var json = jsonObject(bytes);

         declared = json.has("dark");
         name = textOr(json.path("name").asText(""), fallbackName);
         laf = IntelliJTheme.createLaf(new ByteArrayInputStream(withName(json, name)));
      } else {
         var props = loadProperties(bytes);
         declared = props.containsKey("@baseTheme");
         name = textOr(props.getProperty("name", ""), fallbackName);
         laf = propertiesLaf(name, props);
      }
      // For example, a properties file without @baseTheme whose Panel.background is #3C3F41 has a
      // luma of about 0.25 and counts as dark.
      var dark = declared ? laf.isDark() : isDarkBackground(laf);
      // The id holds the file name, not the path, so it stays the same when the file comes from
      // another directory.
      return new ThemeInfo(FILE_PREFIX + fileName, name, dark, ThemeInfo.Source.FILE, null, aFile);
   }

   private static ObjectNode jsonObject(byte[] aBytes) throws IOException {
      JsonNode json = new ObjectMapper().readTree(aBytes);
      if (json instanceof ObjectNode o) {
         return o;
      }
      throw new IOException("not a JSON object");
   }

   /**
    * The JSON with the given name filled in when it has none, and an empty
    * author when it has no textual one.
    */
   private static byte[] withName(ObjectNode aJson, String aName) throws IOException {
      // The name from readFile is written back only when the JSON lacks one, so the LaF and the
      // catalogue carry the same name.
      if (aJson.path("name").asText("").isBlank()) {
         aJson.put("name", aName);
      }
      // A non-textual author is replaced with an empty string, so the theme always has a textual
      // author.
      if (!aJson.path("author").isTextual()) {
         aJson.put("author", "");
      }
      return new ObjectMapper().writeValueAsBytes(aJson);
   }

   private static Properties loadProperties(byte[] aBytes) throws IOException {
      var props = new Properties();
      // Strip a leading byte order mark.
      var text = new String(aBytes, StandardCharsets.UTF_8);
      // The text is decoded as UTF-8, not the ISO-8859-1 default of Properties.load(InputStream).
      props.load(new StringReader(text.startsWith("\uFEFF") ? text.substring(1) : text));
      return props;
   }

   private static FlatLaf propertiesLaf(String aName, Properties aProps) {
      return new FlatPropertiesLaf(aName, aProps) {
         @Override
         protected Properties getAdditionalDefaults() {
            // Adds the global extra defaults on top of the LaF's own
            // additional defaults.
            var merged = new Properties();

            // Global defaults are added last, so they override the LaF's own additional defaults
            // on equal keys.
            merged.putAll(super.getAdditionalDefaults());
            var global = getGlobalExtraDefaults();
            if (global != null) {
               merged.putAll(global);
            }

            return merged;
         }
      };
   }

   private static String textOr(String aText, String aFallback) {
      return aText.isBlank() ? aFallback : aText.strip();
   }

   /** Whether the LaF's panel background is dark; false if it has none. */
   static boolean isDarkBackground(FlatLaf aLaf) {
      var bg = aLaf.getDefaults().getColor("Panel.background");

      // A LaF without Panel.background counts as light.
      return bg != null && luma(bg) < 0.5;
   }

   /** Perceptual brightness of a colour in [0.0, 1.0]. */
   static double luma(Color aColor) {
      // Weights are the Rec. 601 luma factors; white gives 1.0 and black 0.0, so 0.5 marks the
      // midpoint.
      return (0.299 * aColor.getRed() + 0.587 * aColor.getGreen() + 0.114 * aColor.getBlue()) / 255.0;
   }

   /**
    * Creates a new look and feel instance of a theme, reading a theme file
    * anew.
    *
    * @throws IOException          if a theme file cannot be read
    * @throws ReflectiveOperationException if the class cannot be loaded or instantiated
    */
   public static LookAndFeel create(ThemeInfo aTheme) throws IOException, ReflectiveOperationException {
      // A file theme is read again here, so edits to the file since load show up, and a file
      // removed since then raises an IOException.
      var file = aTheme.file();
      if (file != null) {
         var bytes = Files.readAllBytes(file);
         if (isJson(file)) {
            return IntelliJTheme.createLaf(new ByteArrayInputStream(withName(jsonObject(bytes), aTheme.name())));
         }
         return propertiesLaf(aTheme.name(), loadProperties(bytes));
      }
      // A non-file theme must carry a class name; its id is used as the message when it has none.
      var className = Objects.requireNonNull(aTheme.className(), aTheme.id());
      return Class.forName(className).asSubclass(LookAndFeel.class).getDeclaredConstructor().newInstance();
   }

   public List<ThemeInfo> all() {
      return themes;
   }

   public List<ThemeInfo> light() {
      return themes.stream().filter(t -> !t.dark()).toList();
   }

   public List<ThemeInfo> dark() {
      return themes.stream().filter(ThemeInfo::dark).toList();
   }

   /** Theme files that could not be loaded. */
   public List<Failure> failures() {
      return failures;
   }

   public Optional<ThemeInfo> byId(@Nullable String aId) {
      // The id is stripped, so surrounding whitespace in a stored id still finds the theme.
      return aId == null ? Optional.empty() : Optional.ofNullable(byId.get(aId.strip()));
   }

   public ThemeInfo defaultTheme(boolean aDark) {
      // The defaults are core themes, which are always in the catalogue.
      return Objects.requireNonNull(byId.get(aDark ? DEFAULT_DARK : DEFAULT_LIGHT));
   }

   /**
    * The counterpart of a theme: for a core theme the other half of its pair,
    * otherwise the single non-core theme of the opposite brightness whose name
    * differs only by the words light/dark.
    */
   public Optional<ThemeInfo> partnerOf(ThemeInfo aTheme) {
      if (aTheme.source() == ThemeInfo.Source.CORE) {
         var i = CORE.indexOf(aTheme);
         // The list holds light/dark pairs at even/odd indices, so flipping the lowest bit gives
         // the partner: 0 and 1, 2 and 3, 4 and 5.
         return i < 0 ? Optional.empty() : Optional.of(CORE.get(i ^ 1));
      }
      // Only an unambiguous match counts; with none or several the result is empty.
      var key = pairKey(aTheme.name());
      var matches = themes.stream()
            .filter(t -> t.source() != ThemeInfo.Source.CORE && t.dark() != aTheme.dark() && pairKey(t.name()).equals(key))
            .toList();
      return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
   }

   /** The name without the words light/dark and hyphens, whitespace collapsed, in lower case. */
   static String pairKey(String aName) {
      // Whole words only: "Darcula" and "Lightning" keep their letters, and "One Dark" and
      // "One-Light" both become "one".
      var n = LIGHT_DARK.matcher(aName).replaceAll(" ").replace('-', ' ');

      return n.strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
   }

   private static String simpleName(String aClassName) {
      return aClassName.substring(aClassName.lastIndexOf('.') + 1);
   }
}
