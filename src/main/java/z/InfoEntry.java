package z;

import javax.microedition.lcdui.Image;

/**
 * One info page: a title, a body text, an optional image drawn above the body, and the URL opened
 * on select.
 */
public class InfoEntry
{
    public String title = null;
    public String body = null;
    public String url = null;
    public Image image = null;
}
