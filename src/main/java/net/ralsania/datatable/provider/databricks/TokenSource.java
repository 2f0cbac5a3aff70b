package net.ralsania.datatable.provider.databricks;

import java.io.IOException;

/** Supplies the bearer token that authenticates calls to a Databricks workspace. */
public interface TokenSource {

  /**
   * @return a currently valid access token
   * @throws NotSignedInException no valid token can be had without a new sign-in
   */
  String token() throws IOException;
}
