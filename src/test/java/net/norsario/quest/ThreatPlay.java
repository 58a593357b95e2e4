package net.norsario.quest;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.norsario.TestGame;
import net.norsario.client.gui.QuestDialogueScreen;
import org.lwjgl.glfw.GLFW;

/** What the threat / companion tests do as the player: givers, dialogue choices, commands. */
final class ThreatPlay {
    static final int GROUND_Y = TestGame.GROUND_Y;

    private ThreatPlay() {
    }

    /** A villager at pos that offers the quest (set before it loads, so it rolls nothing). */
    static class_1646 giver(class_3218 world, String questPath, class_2338 pos) {
        class_1646 villager = class_1299.field_6077.method_5883(world);
        ((QuestGiver) villager).norsario$setQuestId(class_2960.method_60655("norsario_test", questPath));
        // Adding 0.5 centers the villager on its block; block (2, y, 0) puts it at x 2.5, z 0.5.
        villager.method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        world.method_8649(villager);
        return villager;
    }

    static void standAt(class_3222 player, double x, double z) {
        // The player is placed one block above GROUND_Y, the level the tests' ground uses.
        player.method_5814(x, GROUND_Y + 1, z);
    }

    /** On the dialogue screen the server opened: reveal the text, move down to the option, press Enter; then one tick. */
    static void pick(TestGame game, int option) {
        QuestDialogueScreen screen = assertInstanceOf(QuestDialogueScreen.class, game.client.field_1755, "a dialogue is open");
        // Enter only finishes revealing text that is still appearing; once the text is fully
        // shown, the same press would go to the selected option instead.
        if (!screen.isDialogueFullyVisible()) {
            screen.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        }
        // Options count from 0: option 0 presses Enter on the first choice, and option 2 moves
        // down twice first.
        for (int i = 0; i < option; i++) {
            screen.method_25404(GLFW.GLFW_KEY_DOWN, 0, 0);
        }
        screen.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        // One tick lets the server handle the chosen action before the caller checks any state.
        game.tick(1);
    }

    /** The player right-clicks the entity and picks an option of the dialogue it opens. */
    static void talk(TestGame game, class_1297 entity, int option) {
        TestGame.rightClick(game.player, entity);
        // The tick lets the dialogue the server opened reach the client screen that pick reads.
        game.tick(1);
        pick(game, option);
    }

    static PlayerQuestProgress progress(class_3222 player, String questPath) {
        return ((QuestPlayer) player).norsario$getQuest(class_2960.method_60655("norsario_test", questPath));
    }

    /** Whether the player was sent a chat message that reads exactly text. */
    static boolean saw(class_3222 player, String text) {
        return player.receivedMessages().stream().anyMatch(message -> message.getString().equals(text));
    }

    /** A chat command typed (or clicked) by the player, run through the server's dispatcher at the player's op level. */
    static int command(TestGame game, class_3222 player, String line) throws CommandSyntaxException {
        // The source gets the player's real permission level, so a command that needs op fails
        // here just as in play.
        int level = game.server.method_3760().getPermissionLevel(player.method_5667());
        class_2168 source = new class_2168(game.server, player.method_51469(), player, level);
        // The dispatcher takes the line without its leading slash; both typed lines and
        // click-event values are accepted.
        return game.server.method_3734().method_9235().execute(line.startsWith("/") ? line.substring(1) : line, source);
    }

    /** The commands behind the click events of a chat message's parts, in order. */
    static List<String> clickCommands(class_2561 message) {
        List<String> commands = new ArrayList<>();
        // Depth first: a part's own click command comes before those of its children. The root
        // message's own style is not read.
        for (class_2561 part : message.getSiblings()) {
            if (part.getStyle() != null && part.getStyle().clickEvent() != null) {
                commands.add(part.getStyle().clickEvent().value());
            }
            commands.addAll(clickCommands(part));
        }
        return commands;
    }

    static class_2561 lastMessage(class_3222 player, String containing) {
        List<class_2561> messages = player.receivedMessages();
        // The scan starts from the newest message, so the latest match is returned.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getString().contains(containing)) {
                return messages.get(i);
            }
        }
        // The failure lists every message text, so it shows what was actually sent.
        throw new AssertionError("no message with \"" + containing + "\" among " + messages.stream().map(class_2561::getString).toList());
    }
}
