package net.ralsania.dataviewer.ui.databricks;

import java.io.IOException;
import java.util.List;

import net.ralsania.datatable.provider.databricks.TableInfo;
import net.ralsania.datatable.provider.databricks.UnityCatalogClient;

/**
 * The listing source of the {@link CatalogBrowserPanel}: the catalog &rarr;
 * schema &rarr; table tree.
 * <p>
 * Abstracted away from the {@link UnityCatalogClient}, which is adapted by
 * {@link #of(UnityCatalogClient)}.
 */
public interface CatalogSource {

    /**
     * @return the catalogs.
     *
     * @throws IOException when the catalogs cannot be retrieved.
     */
    List<String> listCatalogs() throws IOException;


    /**
     * The schemas' names within a catalog.
     *
     * @param aCatalog the catalog name.
     * @return the schemas.
     *
     * @throws IOException when the schemas cannot be retrieved.
     */
    List<String> listSchemas(String aCatalog) throws IOException;


    /**
     * @param aCatalog the catalog name.
     * @param aSchema  the schema name.
     * @return the tables.
     *
     * @throws IOException when the tables cannot be retrieved.
     */
    List<TableInfo> listTables(String aCatalog, String aSchema) throws IOException;


    /**
     * Adapts a {@link UnityCatalogClient} as the listing source of the browser.
     *
     * @param aClient the catalog client.
     * @return the source.
     */
    static CatalogSource of(UnityCatalogClient aClient) {

        // Each call is passed straight to the client; its exceptions and returned lists reach the
        // caller unchanged.
        return new CatalogSource() {

            @Override
            public List<String> listCatalogs() throws IOException {
                return aClient.listCatalogs();
            }

            @Override
            public List<String> listSchemas(String aCatalog) throws IOException {
                return aClient.listSchemas(aCatalog);
            }

            @Override
            public List<TableInfo> listTables(String aCatalog, String aSchema) throws IOException {
                return aClient.listTables(aCatalog, aSchema);
            }
        };
    }

}
