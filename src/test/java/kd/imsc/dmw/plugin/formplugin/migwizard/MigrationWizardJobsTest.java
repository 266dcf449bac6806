/*
 * Drives the migration wizard the way a user does, by passing newline-separated commands to
 * Launcher.run and asserting on the text transcript it returns. Choices made on one wizard
 * instance (source system, migration mode) are expected to survive closing and reopening it,
 * because the wizard saves them to the dmw_user_memory record of the current user. The memory
 * helper reads that record back after each run. Buttons and links are checked only through the
 * pages, parameters and URLs they print, and some tests take their script and module data from
 * files under src/test/resources/migwizard.
 */
package kd.imsc.dmw.plugin.formplugin.migwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.dmw.TestFiles;
import standin.Launcher;
import standin.Store;

/** Jobs A1-A4, run as the user runs them: the launcher with a script. */
class MigrationWizardJobsTest {

    /**
     * Reads the record keyed by the current RequestContext user, so the wizard must have saved the
     * choice under that same user id for the last assertion of a test to pass.
     */
    private static DynamicObject memory() {
        return Store.get("dmw_user_memory", RequestContext.get().getCurrUserId());
    }

    @Test
    void a1WizardKeepsTheSourceSystemPerUserAndOpensWhatItsButtonsName() {
        // Sets NC, opens and closes two linked lists, then opens a fresh wizard. The final show
        // can only report NC if the value was persisted rather than held by the first form
        // instance.
        String out = Launcher.run("open dmw_migration_wizard\nset sourcesystem NC\nclick objectconfig\nclose\n"
                + "click personalscheme\nclose\nopen dmw_migration_wizard\nshow\n");
        assertTrue(out.contains("list dmw_migrateobject_nc (MainNewTabPage)"), out);
        assertTrue(out.contains("list dmw_migratescheme_nc (MainNewTabPage)"), out);
        // The hidden controls are matched in the order the form prints them, so reordering them in
        // the form breaks this exact substring.
        assertTrue(out.contains("sourcesystem = NC\n  visible: [ncprompttag] hidden: [easprompttag, isomerismflex,"
                + " reverseflex, eccprompttag]"), out);
        assertEquals("NC", memory().getString("sourcesystem"));
    }

    @Test
    void a2ModeChosenInTheDialogGoesBackToTheWizardAndIsKept() {
        // No source system is set, so the content drawer opens with EAS. The mode chosen in the
        // dialog (initmodel, confirmed with sure) reaches the user guide as the code "A", not as
        // the key.
        String out = Launcher.run("open dmw_migration_wizard\nclick opguidetwo\nclick initmodel\nclick sure\n"
                + "click createproject\nclose\nclose\nopen dmw_migration_wizard\nshow\n");
        assertTrue(out.contains("open dmw_migration_content (PageDrawer) {\"sourcesystem\":\"EAS\"}"), out);
        assertTrue(out.contains("open dmw_migrateuserguide_eas (MainNewTabPage) {\"migrationmodel\":\"A\"}"), out);
        // The reopened wizard's show ends with its page cache, which must already hold the mode
        // read back from user memory.
        assertTrue(out.endsWith("cache: {migrationmodel=initmodel}\n"), out);
        assertEquals("initmodel", memory().getString("migrationmodel"));
    }

    @Test
    void a1a4TheReadmesExampleComesBackToTheWizardAfterEachPageAndFoldsThePrecautions() {
        // The script text comes from wizard.txt and the module data from modules.json, both given
        // as paths relative to the project root.
        String out = Launcher.run(TestFiles.text("src/test/resources/migwizard/wizard.txt"), "--data",
                "src/test/resources/migwizard/modules.json");
        assertTrue(out.contains("> click checkitemconfig\nlist dmw_migratecheckitem_nc (MainNewTabPage)"), out);
        // The content page first shows precautionflex hidden, with cache flag "no". One click on
        // scale folds it open, so the next show lists it as visible.
        assertTrue(out.contains("visible: [] hidden: [eascontentlabel, fourrowflex, precautionflex]\n  cache: {precautionflex=no}\n"
                + "> click scale\n> show\n[dmw_migration_content] show\n  visible: [precautionflex]"), out);
        assertTrue(out.contains("close dmw_migration_content\n> show\n[dmw_migration_wizard] show"), out);
        assertTrue(out.contains("open dmw_module_card (InContainer) in imsc_module_column_one1 {\"modulename\":\"总账\"}"), out);
    }

    @Test
    void a3HelpAndConfigurationPagesOpenTheirLinks() {
        // Switches to ECC, then walks the help guide, the environment page and the three
        // configuration pages, each printing the URL its link opens.
        String out = Launcher.run("open dmw_migration_wizard\nset sourcesystem ECC\nclick opguideone\nclick eccguide\n"
                + "close\nclick opguidefour\nshow\nopen dmw_ecc_config\nclick sapagentlabel\nclick linkconfigone\nshow\n"
                + "open dmw_nc_config\nclick oraclelinkconfig\nopen dmw_eas_config\nclick iscdeploy\n");
        assertTrue(out.contains("[dmw_environment_prepare] url: https://developer.vendor.example/article/446722665747738624"), out);
        assertTrue(out.contains("visible: [eccstudylabel] hidden: [ncstudylabel, easstudylabel]"), out);
        // Clicking sapagentlabel both prints a URL and switches the tab control to sapagentpage,
        // and both effects appear in the next show.
        assertTrue(out.contains("[dmw_ecc_config] url: https://devcenter.example/article/446722665747738624\n"
                + "> show\n[dmw_ecc_config] show\n  tab tabap = sapagentpage"), out);
        assertTrue(out.contains("[dmw_nc_config] url: https://help.vendor.example/article/13678"), out);
        assertTrue(out.contains("[dmw_eas_config] url: https://help.example/article/14039"), out);
    }

    @Test
    void a4PresetSchemesShowEachEnabledModuleOfTheChosenDomain() throws Exception {
        // Resolves modules.json through the classpath to a file-system path, because --data takes
        // a path rather than a resource name.
        String data = Paths.get(getClass().getResource("/migwizard/modules.json").toURI()).toString();
        // Row indexes are zero-based, so selecting row 1 picks the second domain (id=2) listed at
        // the first show.
        String out = Launcher.run("open dmw_migration_wizard\nclick opschemeguide\nshow\nselect filedcardentry 1\n",
                "--data", data);
        assertTrue(out.contains("    {id=1, seq=1, modename=财务}\n    {id=2, seq=2, modename=供应链}"), out);
        // The first domain fills three columns of two slots each. Column one carries module names,
        // while columns two and three carry the isSupportInitAll flag of each card.
        assertTrue(out.contains("in imsc_module_column_one1 {\"modulename\":\"总账\"}\n"
                + "open dmw_module_card (InContainer) in imsc_module_column_one2 {\"modulename\":\"应付\"}\n"
                + "open dmw_module_card (InContainer) in imsc_module_column_two1 {\"isSupportInitAll\":\"yes\"}\n"
                + "open dmw_module_card (InContainer) in imsc_module_column_two2 {\"isSupportInitAll\":\"yes\"}\n"
                + "open dmw_module_card (InContainer) in imsc_module_column_three1 {\"isSupportInitAll\":\"yes\"}\n"
                + "open dmw_module_card (InContainer) in imsc_module_column_three2 {\"isSupportInitAll\":\"no\"}\n> show"), out);
        // After switching domains, only one card per column is opened, so cards of the previous
        // domain are not carried over into the new selection.
        assertTrue(out.endsWith("> select filedcardentry 1\n"
                + "open dmw_module_card (InContainer) in imsc_module_column_one1 {\"modulename\":\"采购\"}\n"
                + "open dmw_module_card (InContainer) in imsc_module_column_two1 {\"isSupportInitAll\":\"no\"}\n"
                + "open dmw_module_card (InContainer) in imsc_module_column_three1 {\"isSupportInitAll\":\"yes\"}\n"), out);
    }
}
