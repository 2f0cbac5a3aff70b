package net.ralsania.datatable.manager;

import java.util.regex.Pattern;

/** Metadata store product keys ({@code standards/<name>/<version>}) as Define-XML 2.1 standards. */
public final class DefineStandardKeys {
  /**
   * "standards/sdtmig/3-4" matches. "standards/sdtmig/3.4" and "standards/sdtm/2-0" do not.
   */
  private static final Pattern IG = Pattern.compile("standards/(sdtmig|sendig|adamig)(-[a-z]+)?/\\d+(-\\d+)*");

  private DefineStandardKeys() {
  }

  /** Whether the key names an implementation guide a define.xml can declare as {@code def:Standard Type="IG"}. */
  public static boolean isDeclarableIg(String aKey) {
    // The key is lower-cased first, so case does not matter, and null gives false.
    return aKey != null && IG.matcher(aKey.toLowerCase(java.util.Locale.ROOT)).matches();
  }
}
