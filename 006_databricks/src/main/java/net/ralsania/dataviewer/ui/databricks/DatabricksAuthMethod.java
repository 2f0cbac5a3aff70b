package net.ralsania.dataviewer.ui.databricks;

/**
 * The sign in methods for a Databricks connection.
 */
public enum DatabricksAuthMethod {

    /** Sign in with the browser (OAuth). */
    OAUTH("Sign in with the browser (OAuth)"),
    /** A personal access token. */
    PAT("Personal access token"),
    /**
     * The simulation of a Keycloak &rarr; Databricks token exchange.
     */
    SIMULATOR("Simulator (Keycloak + token exchange)");

    private final String label;


    DatabricksAuthMethod(String aLabel) {
        this.label = aLabel;
    }


    /**
     * @return the label of the selection.
     */
    public String getLabel() {
        return label;
    }


    @Override
    public String toString() {
        // The label is returned so a combo box listing these constants shows it directly.
        return label;
    }

}
