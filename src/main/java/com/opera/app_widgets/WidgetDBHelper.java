/*
 * Static helpers over the widget DB and the app-widget DB. getWidgetList reads every widget row
 * and builds one WidgetData per row, using the app-widget DB and the given IconHelper.
 * getAppWidgetsIDs maps a widget id to the ids of its app widgets. sanitizeWidgetDB deletes widget
 * rows whose id does not name an existing file. getInstalledWidgets parses an XML file and
 * collects the text of <value> elements whose id attribute equals ELEMENT_ID.
 */
package com.opera.app_widgets;

import android.content.Context;

import com.opera.Log;
import com.opera.database.AppWidgetDBWrapper;
import com.opera.database.AppWidgetInfo;
import com.opera.database.WidgetDBWrapper;
import com.opera.database.WidgetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WidgetDBHelper {
    private static String TAG = "WidgetDBHelper";
    private static String ELEMENT_ID = "path to widget data";
    private static String ELEMENT_TAG = "value";
    private static String ITEM_NAME = "id";
    
    WidgetDBHelper() { /* it's a static class */ }
    
    /**
     * Query method for widgets db
     *
     * @param context - android context
     * @param iconHelper - icon helper
     * @return list of widgets
     */
    public static Collection<WidgetData> getWidgetList(Context context, IconHelper iconHelper) {
        Collection<WidgetData> widgetList = new ArrayList<WidgetData>();
        WidgetDBWrapper db = new WidgetDBWrapper(context);
        Collection<WidgetInfo> widgetsInfo = db.getAll(WidgetInfo.Attr.WIDGET_NAME);
        // The widget DB is closed before the app-widget DB is opened, so only one is open at a
        // time.
        db.close();
        AppWidgetDBWrapper appWidgetdb = new AppWidgetDBWrapper(context);

        for (WidgetInfo wInfo : widgetsInfo) {
            // Entries keep the order that getAll returned.
            widgetList.add(WidgetData.widgetDataFactory(wInfo, appWidgetdb, iconHelper));
            Log.d(TAG, String.format("Widget: %s, %s, %s",
                wInfo.getWidgetName(), wInfo.getWidgetId(), wInfo.getWidgetIconPath()));
        }
        appWidgetdb.close();
        return widgetList;
    }
    
    /**
     * Extract ids of appwidgets of widget from db of appwidgets
     * 
     * @param appWidgetDB - the db of appwidgets
     * @param widgetId - id for extraction
     * @return extracted widgets' ids
     */
    public static int[] getAppWidgetsIDs(AppWidgetDBWrapper appWidgetDB, String widgetId) {
        Log.d(TAG, "loadAppWidgetList");
        // Java assertions run only when enabled, so this check does not stop null input otherwise.
        assert(appWidgetDB != null && widgetId != null);
        
        ArrayList<AppWidgetInfo> info = appWidgetDB.findBy(
            AppWidgetInfo.Attr.WIDGET_ID, widgetId);
        
        // No matching rows gives an empty array.
        int[] appWidgetIDs = new int[info.size()];
        for (int i = 0; i < info.size(); i++) {
            appWidgetIDs[i] = (int)(info.get(i).getAppWidgetId());
        }
        return appWidgetIDs;
    }

    public static void sanitizeWidgetDB(Context context) {
        Log.d(TAG, "sanitizeWidgetDB");
        WidgetDBWrapper db = new WidgetDBWrapper(context);
        Collection<WidgetInfo> widgetsInfo = db.getAll(WidgetInfo.Attr.WIDGET_NAME);
        
        for (WidgetInfo wInfo : widgetsInfo) {
            boolean found = false;
            // The widget id is used as a filesystem path, and the row is removed when no file
            // exists there.
            File file = new File(wInfo.getWidgetId());
            if (file.exists()) {
                found = true;
            }
            if (!found) {
                db.removeBy(WidgetInfo.Attr.WIDGET_ID, wInfo.getWidgetId());
            }
        }
        db.close();
    } 

    /**
     * Returns list of installed widgets
     * 
     * @param widgets - place for widget list
     * @param installedFilePath - path to file with widgets list
     * @return true in case of success otherwise false
     */
    private static boolean getInstalledWidgets(Collection<String> widgets, String installedFilePath) {
        // Cleared first, so after a failure the collection holds only the entries added before it.
        widgets.clear();
        InputStream in_s = null;
        try {
            in_s = new FileInputStream(installedFilePath);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(in_s);

            NodeList pathElements = dom.getElementsByTagName(ELEMENT_TAG);

            for (int i = 0; i < pathElements.getLength(); i++) {
                Node elem = pathElements.item(i);
                String id = "";
                // An element without the id attribute keeps the initial value and is still
                // compared against ELEMENT_ID.
                if (elem.getAttributes() != null) {
                    Node attr = elem.getAttributes().getNamedItem(ITEM_NAME);
                    if (attr != null) {
                        id = elem.getAttributes().getNamedItem(ITEM_NAME).getNodeValue();                       
                    }
                }
                // Only the first child node's value is added, which for a text-only element is its
                // text.
                if (elem.getFirstChild() != null) {
                    if (id.equals(ELEMENT_ID)) {
                        widgets.add(elem.getFirstChild().getNodeValue());          
                    }
                }
            }
            // Reached only when the whole file parsed, even if nothing matched.
            return true;
        }
        catch(ParserConfigurationException ex) { }
        catch(FactoryConfigurationError ex) { }
        catch(SAXException ex) { }
        catch(IOException ex) { }
        finally {
            if (in_s != null) {
                // A failure while closing is ignored and does not change the result.
                try { in_s.close(); } catch(IOException ex) { }
            }
        }

        // Reached after any caught parse, configuration or I/O failure, including a missing file.
        return false;
    }
}
