/*
 * Places a blueprint workbench, opens its screen through a server-side use, and clicks its create
 * button on the client. It then checks that the item made in the block entity's slot 0 also shows,
 * with the same name, in the client menu's slot 0.
 */
package io.github.midetia.blueprint.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.BlueprintWorkbenchBlockEntity;
import io.github.midetia.blueprint.example.BlueprintHost;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WorkbenchClientTest {
    @Test
    void workbenchScreenCreatesABlueprintThatTheClientSees() throws Exception {
        BlueprintHost host = RunningHost.get();
        Minecraft minecraft = host.minecraft;
        ServerPlayer player = host.joinClient("Builder");
        BlockPos pos = player.blockPosition().offset(2, 0, 300);
        player.level().setBlock(pos, BlueprintContent.BLUEPRINT_WORKBENCH.get().defaultBlockState(), 3);
        // The player ends two blocks west of the workbench's centre: x pos - 1.5 against pos +
        // 0.5.
        player.teleportTo(player.serverLevel(), pos.getX() - 1.5, pos.getY(), pos.getZ() + 0.5, Set.of(), 0F, 0F, false);

        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false));
        // One tick sends the opened menu to the client, so the screen exists when it is read.
        host.tick();
        BlueprintWorkbenchScreen screen = assertInstanceOf(BlueprintWorkbenchScreen.class, minecraft.gui.screen());

        // The screen takes input once its opening animation has played.
        Thread.sleep(1300);
        // A frame is drawn after the wait and before the button is looked up among the screen's
        // children.
        minecraft.renderFrame(10, 10);
        String create = Component.translatable("button.mod_blueprint.workbench.create").getString();
        Button button = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(widget -> widget.getMessage().getString().equals(create)).findFirst().orElseThrow();
        assertTrue(minecraft.clickWidget(button));
        // After this tick the server has made the item and the slot contents have reached the
        // client menu.
        host.tick();

        BlueprintWorkbenchBlockEntity workbench = (BlueprintWorkbenchBlockEntity) player.level().getBlockEntity(pos);
        ItemStack created = workbench.getItem(0);
        assertEquals(BlueprintContent.BLUEPRINT.get(), created.getItem());
        ItemStack shown = screen.getMenu().getSlot(0).getItem();
        assertEquals(created.getItem(), shown.getItem());
        // Item and hover name are compared rather than the stacks, which checks that the client
        // copy carries the same item and name.
        assertEquals(created.getHoverName().getString(), shown.getHoverName().getString());
    }
}
