package net.ralsania.dataviewer.ui.database;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The text form of a profile's driver-property map, as edited in the form's driver properties area.
 */
public final class DriverProperties {

   /**
    * Matches the word anywhere in the lower-cased key, so "db.Password" and "authToken" are both
    * refused.
    */
   private static final Pattern SECRET_KEY = Pattern.compile(".*(password|passwd|pwd|secret|token|credential).*");

   private DriverProperties() {
      // static only
   }

   /** Whether a property key is presumed to carry a secret. */
   public static boolean isSecretKey(String aKey) {
      return SECRET_KEY.matcher(aKey.toLowerCase(Locale.ROOT)).matches();
   }

   /** One {@code key=value} per line; blank and {@code #} lines skipped. Passwords are refused. */
   public static Map<String, String> parse(@Nullable String aText) {
      Map<String, String> res = new LinkedHashMap<>();
      if (aText == null) {
         return res;
      }
      int n = 0;
      for (String line : aText.lines().toList()) {
         n++;
         String l = line.strip();
         if (l.isEmpty() || l.startsWith("#")) {
            continue;
         }
         int eq = l.indexOf('=');
         // A line with no '=' or starting with '=' has no key and is an error; the line number
         // counts blank and comment lines too.
         if (eq <= 0) {
            throw new IllegalArgumentException("Driver properties, line " + n + ": expected key=value.");
         }
         String key = l.substring(0, eq).strip();
         if (isSecretKey(key)) {
            throw new IllegalArgumentException("Driver properties, line " + n + ": \"" + key
               + "\" looks like a secret. Type the password in the password field: it is kept in memory only, "
               + "never remembered with the connection.");
         }
         // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c"; a repeated key
         // keeps its last value in first-seen order.
         res.put(key, l.substring(eq + 1).strip());
      }
      return res;
   }

   /** The inverse of {@link #parse}. */
   public static String format(Map<String, String> aProperties) {
      StringBuilder sb = new StringBuilder();
      // Every entry ends in a newline, which parse skips as a blank line, so parse(format(m))
      // gives back m for stripped keys and values.
      aProperties.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
      return sb.toString();
   }
}
