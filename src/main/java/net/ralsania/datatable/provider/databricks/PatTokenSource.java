package net.ralsania.datatable.provider.databricks;

/** A personal access token, used as it is. */
public final class PatTokenSource implements TokenSource {
  private final String token;

  public PatTokenSource(final String aToken) {
    // Strips surrounding whitespace, such as a newline left on a pasted token.
    token = aToken.strip();
  }

  @Override
  public String token() {
    return token;
  }
}
