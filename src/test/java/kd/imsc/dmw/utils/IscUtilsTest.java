/*
 * Checks how IscUtils points data sources at a database link: either the sources an API script
 * references, or the sources chosen by number for a project form. Each test starts from a reset
 * Host and a small store. It holds link 7, whose dum_link number is SQLSERVER, link 8 with no
 * dum_link, and four sources. Script 20 references sources 1 to 3 as data sources and source 4 as
 * a metadata schema.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class IscUtilsTest {

    @BeforeEach
    void data() {
        Host.reset();
        Store.loadJson("{\"isc_database_link\": [{\"id\": 7, \"dum_link\": {\"id\": 70, \"number\": \"SQLSERVER\"}},"
                + " {\"id\": 8}],"
                + " \"isc_data_source\": ["
                + "{\"id\": 1, \"number\": \"KDEAS850\", \"dblink\": {\"id\": 8}, \"connection_type\": \"ORACLE\"},"
                + "{\"id\": 2, \"number\": \"kdnc65\", \"connection_type\": \"ORACLE\"},"
                + "{\"id\": 3, \"number\": \"OTHER\", \"dblink\": {\"id\": 8}, \"connection_type\": \"ORACLE\"},"
                + "{\"id\": 4, \"number\": \"KDEAS850\", \"dblink\": {\"id\": 8}, \"connection_type\": \"ORACLE\"}],"
                + " \"isc_apic_script\": [{\"id\": 20, \"resources\": ["
                + "{\"res_category\": \"isc_data_source\", \"res_ref\": {\"id\": 1}},"
                + "{\"res_category\": \"isc_data_source\", \"res_ref\": {\"id\": 2}},"
                + "{\"res_category\": \"isc_data_source\", \"res_ref\": {\"id\": 3}},"
                + "{\"res_category\": \"isc_metadata_schema\", \"res_ref\": {\"id\": 4}}]}]}");
    }

    /**
     * Gives a source as "dblink pk/connection_type". A source with no dblink shows 0, as source 2
     * does below.
     */
    private static String source(long id) {
        DynamicObject source = Store.get("isc_data_source", id);
        return DynamicObjectUtils.getPkValue(source, "dblink") + "/" + source.getString("connection_type");
    }

    @Test
    void onlyTheKnownSourcesOfTheApisMoveToTheNewLink() {
        // Moving a source to link 7 also sets its connection type to that link's dum_link number,
        // SQLSERVER.
        IscUtils.updateDatasourceByApi(java.util.Arrays.asList(20L), 7L);
        assertEquals("7/SQLSERVER", source(1));
        // the number is compared without case
        assertEquals("7/SQLSERVER", source(2));
        // Source 3, numbered OTHER, keeps link 8 and ORACLE even though the script references it.
        assertEquals("8/ORACLE", source(3));
        // a resource of another category is not followed
        assertEquals("8/ORACLE", source(4));
    }

    @Test
    void projectFormPicksTheSourceNumber() {
        // For this form both sources numbered KDEAS850 move, including source 4, which is
        // referenced only as a metadata schema.
        IscUtils.updateDatasource(7L, "dmw_migrateproject_eas");
        assertEquals("7/SQLSERVER", source(1));
        assertEquals("7/SQLSERVER", source(4));
        // Source 2, numbered kdnc65, stays without a link, so its pk reads 0.
        assertEquals("0/ORACLE", source(2));
    }
}
