/*
 * Starts the game once. On the first startApp it copies the JAD settings into public statics,
 * restores the saved language, shows MainCanvas and runs the canvas loop on a new thread, and the
 * end of that loop calls notifyDestroyed. destroyApp and quit only clear MainCanvas.running, so
 * the MIDlet ends through that thread. openRecord and saveRecord keep one record, id 1, per store,
 * and keyChar turns key codes into the control characters the game uses.
 */
package z.playw.InsultBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.ui.MainCanvas;

/**
 * The MIDlet. Reads the settings from the JAD, shows MainCanvas and runs its loop on a thread; the
 * MIDlet ends when the loop ends. Keeps the record stores and the chosen language.
 */
public final class Mid extends MIDlet implements Runnable
{
    public static Mid instance;
    public static MainCanvas canvas;

    public static boolean soundOn = false;
    public static int language = -1;
    public static String[] languageCodes = { "en", "es" };
    public static String[] languageSuffixes = languageCodes;
    public static String[] languageNames = { "ENGLISH", "ESPA\u00d1OL" };
    public static String[] languageTitles = { "LANGUAGE", "IDIOMA" };
    public static short[] languageItems = { 0, 1 };

    public static String version;
    public static String infoUrl;
    public static String linkMode;
    public static boolean linksEnabled;
    public static boolean keepRunningAfterLink;
    public static boolean showInfoOnStart;
    public static boolean infoOnExit;
    public static boolean infoReturnsToMenu;
    public static boolean creditsPaged;
    public static boolean shiftPointerItems;
    public static boolean cheatsEnabled;
    public static int promoCount;

    protected void startApp()
    {
        // A second startApp, as after a pause, returns at once, so the settings are not read again
        // and no second canvas or loop thread is made.
        if (canvas != null) {
            return;
        }
        instance = this;
        version = getAppProperty("MIDlet-Version");
        infoUrl = getAppProperty("Info-URL");
        linkMode = getAppProperty("Link-Mode");
        linksEnabled = setting("Links-Enabled");
        keepRunningAfterLink = setting("Keep-Running-After-Link");
        showInfoOnStart = setting("Info-On-Start");
        infoOnExit = setting("Info-On-Exit");
        infoReturnsToMenu = setting("Info-Returns-To-Menu");
        creditsPaged = setting("Info-Paged");
        shiftPointerItems = setting("Shift-Pointer-Items");
        cheatsEnabled = setting("Cheats");
        promoCount = 0;
        // Counts the info pages as the unbroken run Info-1-Title, Info-2-Title and so on; the
        // first missing number stops the count. With Info-1 and Info-2 but no Info-3 it is 2, and
        // an Info-4 would be ignored.
        while (getAppProperty("Info-" + (promoCount + 1) + "-Title") != null) {
            promoCount++;
        }
        try {
            // On a first start the store is missing, openRecord gives null and readByte throws, so
            // the language stays -1; otherwise the stored byte becomes the language.
            language = openRecord("sl_box").readByte();
        } catch (Exception e) {
            language = -1;
        }
        canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    private boolean setting(String name)
    {
        // Only the exact text true turns a setting on; a missing property, which getAppProperty
        // gives as null, or any other text reads as false.
        return "true".equals(getAppProperty(name));
    }

    public void run()
    {
        // Blocks until the canvas loop returns, then ends the MIDlet.
        canvas.run();
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // Only clears the running flag; the loop thread then ends the MIDlet.
        MainCanvas.running = false;
    }

    /** Ends the canvas loop, and with it the MIDlet. */
    public void quit()
    {
        MainCanvas.running = false;
    }

    /** Stores the chosen language, so that the next start skips the language page. */
    public static void prepareLanguage()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // write keeps only the low 8 bits, so the record is a single byte; language 1 is stored as
        // 0x01 and readByte gives it back as 1.
        bytes.write(language);
        saveRecord("sl_box", bytes);
    }

    /** The JAD's info page i: Info-<i+1>-Title, -Text and -URL. */
    public static MainCanvas.CreditEntry getCreditEntry(int i)
    {
        MainCanvas.CreditEntry entry = new MainCanvas.CreditEntry();
        // i counts from 0 while the JAD numbers its pages from 1; a missing property leaves its
        // field null.
        entry.title = instance.getAppProperty("Info-" + (i + 1) + "-Title");
        entry.text = instance.getAppProperty("Info-" + (i + 1) + "-Text");
        entry.url = instance.getAppProperty("Info-" + (i + 1) + "-URL");
        return entry;
    }

    /** The first record of the store, or null when the store does not exist. */
    public static DataInputStream openRecord(String name)
    {
        try {
            // With false, a missing store throws and the catch returns null; record ids in a store
            // begin at 1, so 1 is the first record.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, ByteArrayOutputStream bytes)
    {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            // An empty store gets its first record, which takes id 1; after that record 1 is
            // overwritten, so the store never holds more than one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The game's character for a key that is not a digit, '*' or '#'; '\b' for none. */
    public static char keyChar(int keyCode)
    {
        // -6 and -7, which Phone names as the left and right soft keys, and -8 are matched before
        // game actions, so they give these characters whatever action the device maps them to.
        switch (keyCode) {
        case -6:
            return '\0';
        case -7:
            return '\001';
        case -8:
            return '\t';
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // like a code with no action, that case falls through to '\b'.
            switch (canvas.getGameAction(keyCode)) {
            case Canvas.FIRE:
                return '\002';
            case Canvas.LEFT:
                return '\003';
            case Canvas.RIGHT:
                return '\004';
            case Canvas.UP:
                return '\005';
            case Canvas.DOWN:
                return '\006';
            }
        } catch (IllegalArgumentException e) {
        }
        return '\b';
    }
}
