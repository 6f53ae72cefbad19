// Stand-in for Minecraft's net.minecraft.client.Minecraft, written from this mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client: local player and level (the view of a server player, see connect), the GUI with the
 * open screen, options with key mappings, font, window, renderer parts.
 * The host drives it: tick() (queued server events, execute() work, ClientTickEvent.Pre/Post, screen
 * tick), renderFrame(mouse) (one GUI frame), and the input methods below, which post the NeoForge
 * input events and pass the input to the open screen, as the real client does.
 */
public class Minecraft {
    private static final long DOUBLE_CLICK_NANOS = 250_000_000L;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public File gameDirectory = new File(".");
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(new Camera());
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread = Thread.currentThread();
    private ClientPacketListener connection;
    private long lastClickTime;
    private int lastClickButton = -1;

    /**
     * Creates the client on first call; the real getInstance only returns the client built at
     * startup.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Runs the work now when called on the client thread, otherwise at the start of the next tick. */
    public void execute(Runnable work) {
        if (Thread.currentThread() == clientThread) {
            work.run();
        } else {
            tasks.add(work);
        }
    }

    // ---- host: connection ----

    /** Connects this client to a server player of a server in this JVM (see ClientPacketListener). */
    public void connect(ServerPlayer serverPlayer) {
        disconnect();
        connection = new ClientPacketListener(this, serverPlayer);
        connection.start();
    }

    /** Drops the connection, level, player and screen. */
    public void disconnect() {
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        gui.setScreen(null);
        player = null;
        level = null;
        hitResult = null;
    }

    // ---- host: time and frames ----

    /** One client tick: server events, queued work, ClientTickEvent.Pre, HUD and screen tick, ClientTickEvent.Post. */
    public void tick() {
        clientThread = Thread.currentThread();
        if (connection != null) {
            connection.tick();
        }
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        gui.hud.tick();
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        updateCamera();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One GUI frame of the open screen with the mouse at (mouseX, mouseY); returns what it collected. */
    public GuiGraphicsExtractor renderFrame(int mouseX, int mouseY) {
        updateCamera();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractFrame(graphics, mouseX, mouseY, 1.0F);
        }
        return graphics;
    }

    private void updateCamera() {
        if (player != null) {
            gameRenderer.mainCamera().setPosition(player.getEyePosition());
        }
    }

    // ---- host: keyboard ----

    /** A key press: to the open screen's keyPressed, or (no screen) a click of every key mapping on that key. */
    public boolean pressKey(int key) {
        return pressKey(key, 0);
    }

    public boolean pressKey(int key, int modifiers) {
        Screen screen = gui.screen();
        if (screen != null) {
            // Goes straight to keyPressed, without the ScreenEvent.KeyPressed.Pre and Post events
            // that NeoForge posts around it.
            return screen.keyPressed(new KeyEvent(key, 0, modifiers));
        }
        boolean any = false;
        for (KeyMapping mapping : options.keyMappings()) {
            if (mapping.getKey() == key) {
                mapping.press();
                any = true;
            }
        }
        return any;
    }

    public void releaseKey(int key) {
        for (KeyMapping mapping : options.keyMappings()) {
            if (mapping.getKey() == key) {
                mapping.release();
            }
        }
    }

    /** Types the text into the open screen, one character at a time (charTyped). */
    public void typeText(String text) {
        text.codePoints().forEach(codepoint -> {
            Screen screen = gui.screen();
            if (screen != null) {
                // No ScreenEvent.CharacterTyped events are posted here, unlike NeoForge.
                screen.charTyped(new CharacterEvent(codepoint));
            }
        });
    }

    // ---- host: mouse ----

    /**
     * A mouse press on the open screen: a frame is drawn at that point first, then
     * ScreenEvent.MouseButtonPressed.Pre is posted and, unless cancelled, the screen's mouseClicked
     * runs (a second press of the same button within 250 ms is a double click). True if handled.
     */
    public boolean mousePress(double x, double y, int button, int modifiers) {
        Screen screen = gui.screen();
        if (screen == null) {
            return false;
        }
        renderFrame((int) x, (int) y);
        long now = System.nanoTime();
        boolean doubleClick = button == lastClickButton && now - lastClickTime < DOUBLE_CLICK_NANOS;
        lastClickTime = now;
        lastClickButton = button;
        // Only the Pre event is posted; NeoForge also posts MouseButtonPressed.Post once the
        // screen has handled the press.
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) {
            return true;
        }
        return screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers)), doubleClick);
    }

    public boolean mousePress(double x, double y, int button) {
        return mousePress(x, y, button, 0);
    }

    public boolean mouseRelease(double x, double y, int button) {
        Screen screen = gui.screen();
        if (screen == null) {
            return false;
        }
        // No MouseButtonReleased.Post follows, unlike NeoForge.
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button)).isCanceled()) {
            return true;
        }
        return screen.mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)));
    }

    /** Press and release at the same point; true if the press was handled. */
    public boolean mouseClick(double x, double y, int button) {
        boolean handled = mousePress(x, y, button, 0);
        mouseRelease(x, y, button);
        return handled;
    }

    /** The wheel: to the open screen, or (no screen) InputEvent.MouseScrollingEvent. True if handled or cancelled. */
    public boolean mouseScroll(double x, double y, double deltaY) {
        Screen screen = gui.screen();
        if (screen != null) {
            renderFrame((int) x, (int) y);
            // NeoForge first posts ScreenEvent.MouseScrolled.Pre, which can cancel the scroll;
            // here the screen always gets it.
            return screen.mouseScrolled(x, y, 0.0, deltaY);
        }
        return NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(deltaY)).isCanceled();
    }

    /**
     * Clicks a widget of the open screen the way a player would: finds a point (nearest the widget's
     * centre) where the screen would give a left click to this widget (its own isMouseOver, so tilted
     * or moved widgets work) and clicks there. False if the widget is not on the screen or not clickable now.
     */
    public boolean clickWidget(AbstractWidget widget) {
        Screen screen = gui.screen();
        if (screen == null || !screen.children().contains(widget)) {
            return false;
        }
        double centerX = widget.getX() + widget.getWidth() / 2.0;
        double centerY = widget.getY() + widget.getHeight() / 2.0;
        renderFrame((int) centerX, (int) centerY);
        int w = Math.max(1, widget.getWidth());
        int h = Math.max(1, widget.getHeight());
        double bestX = 0;
        double bestY = 0;
        double best = Double.MAX_VALUE;
        for (int y = widget.getY() - h; y <= widget.getY() + 2 * h; y++) {
            for (int x = widget.getX() - w; x <= widget.getX() + 2 * w; x++) {
                double distance = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY);
                if (distance < best && screen.childAt(x, y) == widget) {
                    best = distance;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        return best != Double.MAX_VALUE && mouseClick(bestX, bestY, 0);
    }

    /**
     * The use key for a hand, in game: posts InputEvent.InteractionKeyMappingTriggered. True if the
     * game should go on with its own use (not cancelled); the host then does that use on the server.
     */
    public boolean useKey(InteractionHand hand) {
        return !NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true, hand)).isCanceled();
    }
}
