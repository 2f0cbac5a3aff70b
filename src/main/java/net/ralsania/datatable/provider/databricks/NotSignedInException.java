package net.ralsania.datatable.provider.databricks;

import java.io.IOException;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/** There is no (longer a) valid sign-in for a workspace. */
@Getter
public class NotSignedInException extends IOException {
  private static final long serialVersionUID = 1L;

  /** The authority of the workspace, as {@link DatabricksSession#authorityOf(java.net.URI)} gives it. */
  private final String workspace;

  /**
   * aWorkspace should be the authority from DatabricksSession.authorityOf, so it can be matched
   * against registered sessions.
   */
  public NotSignedInException(final String aWorkspace, final String aMessage,
                              final @Nullable Throwable aCause)
  {
    super(aMessage, aCause);
    workspace = aWorkspace;
  }
}
