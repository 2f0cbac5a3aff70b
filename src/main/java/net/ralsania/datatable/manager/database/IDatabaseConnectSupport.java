/*
 * Declares the database side of a manager as separate calls keyed by strings. Profiles are stored
 * and removed by id, and connection state and schema listing go by profile id. Drivers are
 * installed from a catalogue entry id or from local jar files for a dialect, and removed by driver
 * id. User table keys are addressed by profile, schema and table name.
 */
package net.ralsania.datatable.manager.database;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The JDBC side of a manager: profiles, sign-in, schemas, driver store and user table keys.
 */
public interface IDatabaseConnectSupport {

    /** Download progress; returning {@code false} stops the download. */
    @FunctionalInterface
    interface DownloadProgress {
        /**
         * Called with the amount done so far and the expected total; a false return ends the
         * download.
         */
        boolean progress(long aDone, long aTotal);
    }

    List<DatabaseProfile> getProfiles() throws IOException;

    DatabaseProfile saveProfile(DatabaseProfile aProfile) throws IOException;

    void removeProfile(String aProfileId) throws IOException;

    List<String> getDialects() throws IOException;

    /**
     * Takes the secret as a nullable char array rather than a String.
     */
    void connect(String aProfileId, char @Nullable [] aSecret) throws IOException;

    void disconnect(String aProfileId) throws IOException;

    boolean isConnected(String aProfileId);

    List<DatabaseSchemaInfo> listSchemas(String aProfileId) throws IOException;

    List<JdbcDriverEntry> getDriverCatalogue() throws IOException;

    List<InstalledJdbcDriver> getInstalledDrivers() throws IOException;

    String getDriverLicenceNotice(String aEntryId);

    InstalledJdbcDriver installDriver(String aEntryId, DownloadProgress aProgress) throws IOException;

    InstalledJdbcDriver installDriverFromFiles(String aDialect, List<Path> aJars) throws IOException;

    void removeDriver(String aDriverId) throws IOException;

    Optional<UserTableKey> getUserTableKeyMarking(String aProfileId, String aSchema, String aTable) throws IOException;

    UserKeyCheck checkUserTableKey(String aProfileId, String aSchema, String aTable, List<String> aColumns)
            throws IOException;

    /**
     * aCheck takes a UserKeyCheck, the type checkUserTableKey returns, or null.
     */
    void setUserTableKey(String aProfileId, String aSchema, String aTable, List<String> aColumns,
            @Nullable UserKeyCheck aCheck) throws IOException;

    Optional<String> userTableKeyIndexWarning(String aProfileId, String aSchema, String aTable, List<String> aColumns)
            throws IOException;
}
