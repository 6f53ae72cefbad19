/*
 * Checks at game-test time that the three blueprint content entries resolve to non-null values,
 * then passes or fails at once.
 */
package io.github.midetia.blueprint.test;

import io.github.midetia.blueprint.content.BlueprintContent;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template name is used as given rather than prefixed with the class name.
 */
@GameTestHolder("mod_blueprint")
@PrefixGameTestTemplate(false)
public final class BlueprintGameTests {
    private BlueprintGameTests() {
    }

    /**
     * The vanilla igloo structure only gives the test a place to run, and the test never touches
     * its blocks.
     */
    @GameTest(template = "igloo/top", templateNamespace = "minecraft")
    public static void bootstrap(GameTestHelper helper) {
        if (BlueprintContent.BLUEPRINT_WORKBENCH.get() == null
                || BlueprintContent.BLUEPRINT_BOOK.get() == null
                || BlueprintContent.MASTER_CONSTRUCTION_TABLE.get() == null) {
            helper.fail("Blueprint content was not registered");
            return;
        }

        helper.succeed();
    }
}
