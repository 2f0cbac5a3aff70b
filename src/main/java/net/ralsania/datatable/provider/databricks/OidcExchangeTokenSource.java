package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs in at an OIDC identity provider (a Keycloak realm) and exchanges its access token for a workspace
 * token (OAuth token federation, RFC 8693) at the workspace's {@code /oidc/v1/token}.
 */
public final class OidcExchangeTokenSource extends AbstractOAuthTokenSource {
  private final URI issuer;

  public OidcExchangeTokenSource(final URI aWorkspaceUrl, final URI aIssuer, final OAuthLoginOptions aOptions) {
    super(aWorkspaceUrl, aOptions);
    issuer = aIssuer;
  }

  @Override
  protected URI authorizationEndpoint() {
    // The issuer is the realm URL; the OpenID Connect endpoints sit below it.
    return URI.create(issuer + "/protocol/openid-connect/auth");
  }

  @Override
  protected URI tokenEndpoint() {
    return URI.create(issuer + "/protocol/openid-connect/token");
  }

  @Override
  protected String scope() {
    // Only asks the issuer for an identity token. Workspace scopes are requested in the exchange.
    return "openid";
  }

  @Override
  protected JsonNode toWorkspaceToken(final JsonNode aTokens) throws IOException {
    final Map<String, String> form = new LinkedHashMap<>();
    // A LinkedHashMap keeps the form fields in the order they are put.
    form.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
    form.put("subject_token", aTokens.path("access_token").asText());
    // The issuer's access token must be a JWT for the workspace to accept it.
    form.put("subject_token_type", "urn:ietf:params:oauth:token-type:jwt");
    form.put("scope", "all-apis");
    // Sent to the workspace's own token endpoint, not to tokenEndpoint, which is the issuer's.
    return post(URI.create(workspaceUrl + "/oidc/v1/token"), form);
  }
}
