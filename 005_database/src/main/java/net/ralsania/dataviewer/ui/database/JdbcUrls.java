package net.ralsania.dataviewer.ui.database;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The JDBC URL shapes of the dialects the form offers as fields.
 *
 * <p>The fields are host, port and a database field serving as the service name (oracle), the database
 * (mysql, mariadb, postgresql), or the http path (databricks).
 */
public final class JdbcUrls {

   public static final String ORACLE = "oracle";
   public static final String MYSQL = "mysql";
   public static final String MARIADB = "mariadb";
   public static final String POSTGRESQL = "postgresql";
   public static final String DATABRICKS = "databricks";

   /** {@code port} is {@code -1} when the url named none. */
   public record Parts(String host, int port, String database) {}

   private static final Pattern ORACLE_URL =
      Pattern.compile("jdbc:oracle:thin:@//([^:/]+)(?::(\\d+))?/(.*)", Pattern.CASE_INSENSITIVE);
   private static final Pattern MYSQL_URL =
      Pattern.compile("jdbc:(mysql|mariadb|postgresql)://([^:/?]+)(?::(\\d+))?(?:/([^?;]*))?.*", Pattern.CASE_INSENSITIVE);
   private static final Pattern DATABRICKS_URL =
      Pattern.compile("jdbc:databricks://([^:/;]+)(?::(\\d+))?.*", Pattern.CASE_INSENSITIVE);
   private static final Pattern HTTP_PATH =
      Pattern.compile(";httpPath=([^;]*)", Pattern.CASE_INSENSITIVE);

   private JdbcUrls() {
      // utility
   }

   /** The assumed port, or {@code -1} when there is none to assume. */
   public static int defaultPort(String aDialect) {
      return switch (aDialect.toLowerCase(Locale.ROOT)) {
         case ORACLE -> 1521;
         case MYSQL, MARIADB -> 3306;
         case POSTGRESQL -> 5432;
         case DATABRICKS -> 443;
         default -> -1;
      };
   }

   /** What the database field is called for the dialect. */
   public static String databaseLabel(String aDialect) {
      return switch (aDialect.toLowerCase(Locale.ROOT)) {
         case ORACLE -> "Service name";
         case DATABRICKS -> "HTTP path";
         default -> "Database";
      };
   }

   /** The {@code jdbc:} URL of a fields combination, or {@code null} when none can be written. */
   public static @Nullable String build(String aDialect, Parts aParts) {
      String host = aParts.host().strip();
      if (host.isEmpty()) {
         return null;
      }
      int port = aParts.port() > 0 ? aParts.port() : defaultPort(aDialect);
      String db = aParts.database().strip();
      return switch (aDialect.toLowerCase(Locale.ROOT)) {
         case ORACLE -> "jdbc:oracle:thin:@//" + host + ":" + port + "/" + db;
         case MYSQL -> "jdbc:mysql://" + host + ":" + port + "/" + db;
         case MARIADB -> "jdbc:mariadb://" + host + ":" + port + "/" + db;
         case POSTGRESQL -> "jdbc:postgresql://" + host + ":" + port + "/" + db;
         // The fields carry no schema or transport, so these are written fixed; a URL with other
         // settings parses back to the same parts and loses them on the next field edit.
         case DATABRICKS -> "jdbc:databricks://" + host + ":" + port
            + "/default;transportMode=http;ssl=1"
            + (db.isEmpty() ? "" : ";httpPath=" + db);
         default -> null;
      };
   }

   /**
    * The host, port and database of a URL, or {@code null} when the URL does not have the dialect's
    * shape.
    */
   public static @Nullable Parts parse(String aDialect, @Nullable String aUrl) {
      if (aUrl == null) {
         return null;
      }
      String u = aUrl.strip();
      return switch (aDialect.toLowerCase(Locale.ROOT)) {
         case ORACLE -> parseOracle(u);
         case MYSQL, MARIADB, POSTGRESQL -> parseMySql(aDialect, u);
         case DATABRICKS -> parseDatabricks(u);
         default -> null;
      };
   }

   private static @Nullable Parts parseOracle(String aUrl) {
      Matcher m = ORACLE_URL.matcher(aUrl);
      return m.matches() ? new Parts(m.group(1), port(m.group(2)), m.group(3)) : null;
   }

   private static @Nullable Parts parseMySql(String aDialect, String aUrl) {
      Matcher m = MYSQL_URL.matcher(aUrl);
      if (m.matches() && m.group(1).equalsIgnoreCase(aDialect)) {
         String db = m.group(4);
         return new Parts(m.group(2), port(m.group(3)), db == null ? "" : db);
      }
      return null;
   }

   private static @Nullable Parts parseDatabricks(String aUrl) {
      Matcher m = DATABRICKS_URL.matcher(aUrl);
      if (!m.matches()) {
         return null;
      }
      // the http path is a property that may appear anywhere after the host
      Matcher p = HTTP_PATH.matcher(aUrl);
      return new Parts(m.group(1), port(m.group(2)), p.find() ? p.group(1) : "");
   }

   private static int port(@Nullable String aPort) {
      // Safe to parse unguarded because the patterns only capture digits; a digit run too long for
      // an int still throws NumberFormatException.
      return aPort == null ? -1 : Integer.parseInt(aPort);
   }
}
