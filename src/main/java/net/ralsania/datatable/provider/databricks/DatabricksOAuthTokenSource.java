/*
 * Points the shared OAuth sign-in of AbstractOAuthTokenSource at the workspace's own authorize and
 * token endpoints under /oidc/v1.
 */
package net.ralsania.datatable.provider.databricks;

import java.net.URI;

/** The workspace's own OAuth sign-in (user-to-machine) at {@code /oidc/v1}. */
public final class DatabricksOAuthTokenSource extends AbstractOAuthTokenSource {

  public DatabricksOAuthTokenSource(final URI aWorkspaceUrl, final OAuthLoginOptions aOptions) {
    super(aWorkspaceUrl, aOptions);
  }

  @Override
  protected URI authorizationEndpoint() {
    return URI.create(workspaceUrl + "/oidc/v1/authorize");
  }

  @Override
  protected URI tokenEndpoint() {
    return URI.create(workspaceUrl + "/oidc/v1/token");
  }

  @Override
  protected String scope() {
    // Together with all-apis, the standard OIDC scope offline_access asks the workspace to issue a
    // refresh token as well.
    return "all-apis offline_access";
  }
}
