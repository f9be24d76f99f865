// Stand-in for the native engine's widget runtime (see the class comment).
package com.opera.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.opera.BreamNative;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the native engine's widget runtime: installs .wgt files (zip archives with a
 * config.xml) and keeps the installed widgets with their state for the widget manager stand-in
 * (ShadowOperaWidgetManager).
 */
public class WidgetRuntime {

    /** One installed widget as the engine keeps it. */
    public static class Widget {
        public final int number;
        public final String id;
        public String name;
        public Bitmap icon;
        /** The native state numbers: 0 unknown, 1 stopped, 2 application, 3 docked. */
        public int state = 1;
        public boolean running;
        public boolean visible;
        public boolean iconRequested;

        Widget(int number, String id) {
            this.number = number;
            this.id = id;
        }
    }

    static final List<Widget> sInstalled = new CopyOnWriteArrayList<Widget>();
    private static int sLastNumber = 0;

    /**
     * Reads config.xml (widget id attribute, name, icon src) and the icon PNG from the .wgt at
     * path, keeps the widget, and reports it through BreamNative.sendWidgetInstalledBroadcast with
     * the icon as width*height*4 bytes in ARGB_8888's memory order (what copyPixelsFromBuffer
     * takes). A file that cannot be read installs nothing.
     */
    public static void install(String path) {
        String id;
        String name;
        Bitmap icon = null;
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry config = zip.getEntry("config.xml");
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.getInputStream(config));
            Element widget = doc.getDocumentElement();
            id = widget.getAttribute("id");
            name = doc.getElementsByTagName("name").item(0).getTextContent().trim();
            Element iconElement = (Element) doc.getElementsByTagName("icon").item(0);
            if (iconElement != null) {
                ZipEntry iconEntry = zip.getEntry(iconElement.getAttribute("src"));
                if (iconEntry != null) {
                    icon = BitmapFactory.decodeStream(zip.getInputStream(iconEntry))
                            .copy(Bitmap.Config.ARGB_8888, false);
                }
            }
        } catch (Exception e) {
            return;
        }
        if (id.length() == 0) {
            return;
        }

        Widget w = find(id);
        if (w == null) {
            w = new Widget(++sLastNumber, id);
            sInstalled.add(w);
        }
        w.name = name;
        w.icon = icon;

        byte[] pixels = null;
        int width = 0;
        int height = 0;
        if (icon != null) {
            width = icon.getWidth();
            height = icon.getHeight();
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
            icon.copyPixelsToBuffer(buffer);
            pixels = buffer.array();
        }
        BreamNative.sendWidgetInstalledBroadcast(id, name, new File(path).lastModified(),
                width, height, 4, pixels);
    }

    /** The installed widget with this number, or null. */
    static Widget get(int number) {
        for (Widget w : sInstalled) {
            if (w.number == number) {
                return w;
            }
        }
        return null;
    }

    /** The installed widget with this (persistent) id, or null. */
    static Widget find(String id) {
        for (Widget w : sInstalled) {
            if (w.id.equals(id)) {
                return w;
            }
        }
        return null;
    }

    /** Forgets every widget and connection, as a freshly started engine. */
    public static void reset() {
        sInstalled.clear();
        sLastNumber = 0;
        ShadowOperaWidgetManager.sOpen.clear();
        ShadowOperaWidgetManager.sLastConnection = 0;
    }
}
