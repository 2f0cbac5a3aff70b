/*
 * Supplies the UI fonts per role key (text, fallback, symbol, emoji, monospace, monospace bold)
 * from one lazily created shared instance. getFont looks the key up in a cache map and, on a miss,
 * loadFont resolves it in order: a system property naming the font, then a property naming a
 * TrueType file, then for monospace bold the monospace font made bold, then a default from
 * UIManager or a logical font. The size and style overloads derive a Font from the cached one
 * without storing it. fontStyle and fontSize only affect fonts loaded after they are set, because
 * loaded fonts stay cached.
 */
package net.ralsania.dataviewer.ui.fonts;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.WARNING;

import java.awt.Font;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * Class to provide requested fonts to the UI.
 *
 * <p>System properties can be used to define fonts for keys.
 *
 * Each key can define either a font name like
 * −Dnet.ralsania.dataviewer.ui.fonts.FontHelper.textFont=NotoSans−Regular
 * or a file where this font is stored like
 * −Dnet.ralsania.dataviewer.ui.fonts.FontHelper.textFontFile=..\fonts\NotoSans−Regular.ttf
 * A font name takes precedence over a font file.</p>
 *
 * <p>The font size and style are applied to all fonts.</p>
 *
 */
public class FontHelper {
    private static final System.Logger LOGGER = System.getLogger(FontHelper.class.getName());

    public static final String TEXT_FONT_KEY = "textFont";
    public static final String FALLBACK_FONT_KEY = "fallbackFont";
    public static final String SYMBOL_FONT_KEY = "symbolFont";
    public static final String EMOJI_FONT_KEY = "emojiFont";
    public static final String MONOSPACE_FONT_KEY = "monospaceFont";
    public static final String MONOSPACE_BOLD_FONT_KEY = "monospaceBold";

    /**
     * volatile lets threads that read this without the lock see the instance fully constructed.
     */
    private static volatile @Nullable FontHelper sharedInstance;

    /**
     * One Font per key; entries are only added or replaced, by getFont on a miss and by setFont.
     */
    private final Map<String, Font> fontMap = new HashMap<>();
    @Getter @Setter
    private int fontStyle = Font.PLAIN;
    @Getter @Setter
    private int fontSize = 12;

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static FontHelper getSharedInstance() {
        // double-checked locking pattern
        FontHelper res = sharedInstance;
        if (res != null) return res;
        synchronized (FontHelper.class) {
            res = sharedInstance;
            if (res != null) return res;
            res = new FontHelper();
            sharedInstance = res;
            return res;
        }
    }

    public Font getTextFont() {
        return getFont(TEXT_FONT_KEY);
    }

    public Font getTextFont(float aSize) {
        return getFont(TEXT_FONT_KEY, aSize);
    }

    public Font getTextFont(int aStyle, float aSize) {
        return getFont(TEXT_FONT_KEY, aStyle, aSize);
    }

    public Font getFallbackFont() {
        return getFont(FALLBACK_FONT_KEY);
    }

    public Font getFallbackFont(float aSize) {
        return getFont(FALLBACK_FONT_KEY, aSize);
    }

    public Font getFallbackFont(int aStyle, float aSize) {
        return getFont(FALLBACK_FONT_KEY, aStyle, aSize);
    }

    public Font getSymbolFont() {
        return getFont(SYMBOL_FONT_KEY);
    }

    public Font getSymbolFont(float aSize) {
        return getFont(SYMBOL_FONT_KEY, aSize);
    }

    public Font getSymbolFont(int aStyle, float aSize) {
        return getFont(SYMBOL_FONT_KEY, aStyle, aSize);
    }

    public Font getEmojiFont() {
        return getFont(EMOJI_FONT_KEY);
    }

    public Font getEmojiFont(float aSize) {
        return getFont(EMOJI_FONT_KEY, aSize);
    }

    public Font getEmojiFont(int aStyle, float aSize) {
        return getFont(EMOJI_FONT_KEY, aStyle, aSize);
    }

    public Font getMonospaceFont() {
        return getFont(MONOSPACE_FONT_KEY);
    }

    public Font getMonospaceFont(float aSize) {
        return getFont(MONOSPACE_FONT_KEY, aSize);
    }

    public Font getMonospaceFont(int aStyle, float aSize) {
        return getFont(MONOSPACE_FONT_KEY, aStyle, aSize);
    }

    public Font getMonospaceBoldFont() {
        return getFont(MONOSPACE_BOLD_FONT_KEY);
    }

    public Font getMonospaceBoldFont(float aSize) {
        return getFont(MONOSPACE_BOLD_FONT_KEY, aSize);
    }

    public Font getMonospaceBoldFont(int aStyle, float aSize) {
        return getFont(MONOSPACE_BOLD_FONT_KEY, aStyle, aSize);
    }

    /**
     * Presets or overwrites the font for a key, so getFont returns it as is and the system
     * properties and defaults are skipped for that key.
     */
    public void setFont(@NonNull String aKey, @NonNull Font aFont){
        fontMap.put(aKey, aFont);
    }

    /**
     * Any string key yields a non-null font; for example "symbolFont" with no properties becomes
     * Label.font at the set style and size.
     */
    public Font getFont(@NonNull String aKey){
        // loadFont may itself load other fonts into the map, so computeIfAbsent can't be used here.
        Font f = fontMap.get(aKey);
        if (f == null) {
            f = loadFont(aKey);
            fontMap.put(aKey, f);
        }
        return f;
    }

    public Font getFont(@NonNull String aKey, float aSize){
        Font f = getFont(aKey);
        // Exact float compare: a cached 12pt font asked for 12f is returned as is, while 13f
        // returns a derived copy that is not cached, so each such call creates a new Font.
        if (f.getSize2D() != aSize) {
            f = f.deriveFont(aSize);
        }
        return f;
    }

    public Font getFont(@NonNull String aKey, int aStyle, float aSize){
        Font f = getFont(aKey);
        // Either a differing size or a differing style derives a copy, again not cached.
        if (f.getSize2D() != aSize || f.getStyle() != aStyle) {
            f = f.deriveFont(aStyle, aSize);
        }
        return f;
    }

    private Font getDefaultFontFor(String aKey) {
        // Text fields font for the text
        if (TEXT_FONT_KEY.equals(aKey)) {
            // TextField.font can be missing from the look and feel; then a logical sans-serif font
            // is used.
            Font f = UIManager.getFont("TextField.font");
            if (f != null) return f.deriveFont(fontStyle, fontSize);
            return new Font(Font.SANS_SERIF, fontStyle, fontSize);
        }

        // For monospace and mono bold
        if (MONOSPACE_FONT_KEY.equals(aKey)) {
            return new Font(Font.MONOSPACED, fontStyle, fontSize);
        }
        if (MONOSPACE_BOLD_FONT_KEY.equals(aKey)) {
            // Bold is fixed here regardless of fontStyle.
            return new Font(Font.MONOSPACED, Font.BOLD, fontSize);
        }

        // For just any text
        Font f = UIManager.getFont("Label.font");
        if (f != null) return f.deriveFont(fontStyle, fontSize);
        return new Font(Font.SANS_SERIF, fontStyle, fontSize);
    }

    private Font loadFont(String aKey) {
        // First they try the setting by font name
        String fontNameKey = "%s.%s".formatted(FontHelper.class.getName(), aKey);
        // The property name is the class name plus the key, e.g.
        // net.ralsania.dataviewer.ui.fonts.FontHelper.textFont; a name wins over a file setting
        // for the same key.
        String fontName = System.getProperty(fontNameKey);
        if (fontName != null) {
            LOGGER.log(DEBUG, "Key {0} resolves to {1}.", fontNameKey, fontName);
            // The name is not checked here, so whatever font AWT gives for it is cached.
            return new Font(fontName, fontStyle, fontSize);
        }

        // If the font is not defined by name, then they try the setting by font file
        String fontFileKey = "%s.%sFile".formatted(FontHelper.class.getName(), aKey);
        String fontFileName = System.getProperty(fontFileKey);
        if (fontFileName != null) {
            File fontFile = new File(fontFileName);
            LOGGER.log(DEBUG, "Key {0} resolves to {1} what is {2}", fontFileKey, fontFileName, fontFile.getAbsolutePath());
            if (fontFile.isFile()) {
                try {
                    // createFont returns a 1pt plain font, so the size is derived first and then
                    // the style; any failure is logged and resolution goes on to the defaults.
                    return Font.createFont(Font.TRUETYPE_FONT, fontFile)
                               .deriveFont((float) fontSize)
                               .deriveFont(fontStyle);
                }
                catch (Exception ex) {
                    // The doubled apostrophe is needed because MessageFormat treats a single quote
                    // as a quoting character.
                    String msg = MessageFormat.format("Can''t load font for key {0} from file {1}. Message: {2}", aKey, fontFile.getAbsolutePath(), ex.getMessage());
                    LOGGER.log(ERROR, msg, ex);
                }
            }
            else {
                // A missing file is only logged, and the key falls through to the defaults below.
                LOGGER.log(WARNING, "Can''t find font file {0} for key {1}.", fontFile.getAbsolutePath(), fontFileKey);
            }
        }

        // Without its own setting, mono bold is the mono font with bold style.
        if (MONOSPACE_BOLD_FONT_KEY.equals(aKey)) {
            // getMonospaceFont goes through getFont, so the monospace key is loaded and cached
            // too; the result keeps that font's size and only turns bold.
            return getMonospaceFont().deriveFont(Font.BOLD);
        }

        return getDefaultFontFor(aKey);
    }
}
