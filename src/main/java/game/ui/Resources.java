/*
 * Reads files bundled with the application by absolute resource path. loadBytes copies a whole
 * stream into a byte array, loadImage decodes an image, and both print the stack trace and return
 * null on any failure. getInstance creates one shared Resources on its first call and returns that
 * same object afterwards.
 */
package game.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's files (images, fonts, animations, tunes and texts) from the application's
 * resources.
 */
public final class Resources
{
    private static Resources instance;

    public static Resources getInstance()
    {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    public byte[] loadBytes(String name)
    {
        try {
            // The leading slash looks the name up from the resource root, not from this class's
            // package; a missing resource gives a null stream, so the read below throws and the
            // catch returns null.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image loadImage(String name)
    {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
