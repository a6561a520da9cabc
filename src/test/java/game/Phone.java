package game;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import game.ui.MainCanvas;
import game.ui.PagedList;
import z.playw.InsultBox.Mid;

/** Starts the MIDlet in MicroEmulator without a window and drives it with keys and touches. */
public final class Phone
{
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    public static File home;

    private static String[] arguments()
    {
        return new String[] { "--rms", "file", "--appclassloader", "system", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "360", "640",
                "--propertiesjad", "InsultBox.jad", "z.playw.InsultBox.Mid" };
    }

    /** Starts the game with new, empty record stores. */
    public static void start() throws Exception
    {
        home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Headless.main(arguments());
        waitFor("the canvas loop", () -> MainCanvas.running);
    }

    /** Starts the game again on the same record stores, as a new run of the phone, and returns its Mid class. */
    public static Class<?> restart() throws Exception
    {
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        loader.loadClass(Headless.class.getName()).getMethod("main", String[].class).invoke(null, (Object) arguments());
        return loader.loadClass(Mid.class.getName());
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    public static void key(int keyCode) throws Exception
    {
        Mid.canvas.keyPressed(keyCode);
        Mid.canvas.keyReleased(keyCode);
        Thread.sleep(300);
    }

    public static void tap(int x, int y) throws Exception
    {
        Mid.canvas.pointerPressed(x, y);
        Mid.canvas.pointerReleased(x, y);
        Thread.sleep(300);
    }

    /** The middle of the list's row index. */
    public static int rowY(int index)
    {
        int y = Mid.canvas.itemList.offset;
        for (int i = 0; i < index; i++) {
            y += PagedList.getItemStep(i);
        }
        return y + PagedList.itemSizes[index] / 2;
    }

    public static int index()
    {
        return Mid.canvas.itemList.currentIndex;
    }

    /** Moves the menu cursor to row index and selects it with key 5. */
    public static void select(int index) throws Exception
    {
        while (index() != index) {
            key(index() < index ? '8' : '2');
        }
        key('5');
    }

    public static boolean inRound(int step)
    {
        return MainCanvas.popup == null && !MainCanvas.loading && MainCanvas.screenState == 2 && MainCanvas.subState == step;
    }

    /** Whether the MIDlet has ended and the emulator's launcher has taken its place. */
    public static boolean ended()
    {
        return !MainCanvas.running && MIDletBridge.getCurrentMIDlet() != Mid.instance;
    }

    /** Turns the phone's screen to the given size, as its Resize does. */
    public static void resize(int width, int height)
    {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    /** The screen as the canvas paints it, as RGB pixels. */
    public static int[] screen(int width, int height)
    {
        Image image = Image.createImage(width, height);
        Mid.canvas.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /** The tune that SoundManager is playing, or null. */
    public static Player player() throws Exception
    {
        Field field = SoundManager.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    public static boolean menu(int page)
    {
        return MainCanvas.popup == null && !MainCanvas.loading && MainCanvas.screenState == 1 && MainCanvas.menuState == page;
    }

    public static boolean popup(int type)
    {
        return MainCanvas.popup != null && MainCanvas.popup.popUpType == type;
    }

    /** From the main menu through the options and the language page, choosing row index; ends on the options. */
    public static void chooseLanguage(int index) throws Exception
    {
        select(3);
        waitFor("the options", () -> menu(3));
        select(1);
        waitFor("the language page", () -> menu(4));
        select(index);
        waitFor("the options", () -> menu(3));
    }

    /** From the logo through the language page (language 0) and the sound question to the main menu. */
    public static void toMainMenu(boolean sound) throws Exception
    {
        waitFor("the language page", () -> menu(4));
        key('5');
        waitFor("the sound question", () -> menu(5));
        if (!sound) {
            key('8');
        }
        key('5');
        waitFor("the notice", () -> popup(6));
        key('5');
        waitFor("the rules", () -> popup(8));
        key('5');
        waitFor("the main menu", () -> menu(0));
    }
}
