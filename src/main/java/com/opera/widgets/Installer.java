package com.opera.widgets;

import com.opera.Bream;
import com.opera.database.WidgetDBWrapper;
import com.opera.database.WidgetInfo;

import java.util.List;

public class Installer {

    /**
     * Helper class containing list of parameters used for installion related
     * purposes
     */
    public static class WidgetActionParams {
        /**
         * The shared prefix keeps these extra keys apart from other extras carried on the same
         * intents.
         */
        private static final String _prefix = "WAPARAM_";

        public static final String WIDGET_ID = _prefix + "WIDGET_ID";

        public static final String WIDGET_TOKEN = _prefix + "WIDGET_TOKEN";

        public static final String WIDGET_NAME = _prefix + "WIDGET_NAME";

        public static final String WIDGET_NEW_ID = _prefix + "WIDGET_NEW_ID";

        public static final String WIDGET_ICON_WIDTH = _prefix
                + "WIDGET_ICON_WIDTH";

        public static final String WIDGET_ICON_HEIGHT = _prefix
                + "WIDGET_ICON_HEIGHT";

        public static final String WIDGET_ICON_BPP = _prefix
                + "WIDGET_ICON_BPP";

        public static final String WIDGET_ICON_DATA = _prefix
                + "WIDGET_ICON_DATA";

        /**
         * The key text ends in "WIDGET_INSTALLED" rather than matching the constant name, so
         * senders and receivers must both use this constant and not retype the string.
         */
        public static final String WIDGET_INSTALLATION_STATUS = _prefix
                + "WIDGET_INSTALLED";

        public static final String WIDGET_FILE_PATH = _prefix
                + "WIDGET_FILE_PATH";
    }

    /**
     * Requests insertion of the widget into the widgets database unless a
     * widget with the same id is already stored.
     *
     * @param wgtId widget id
     * @param wgtName widget name
     * @param wgtToken widget token
     * @param iconWidth icon width
     * @param iconHeight icon height
     * @param iconBpp bytes per pixel
     * @param iconData icon data
     */
    public static void notifyWidgetInstalled(String wgtId, String wgtName,
            long wgtToken, int iconWidth, int iconHeight, int iconBpp,
            byte[] iconData) {
        // This wrapper is used only for the lookup and is closed right away; the insert itself
        // happens later in WidgetsDatabaseService through that service's own wrapper.
        WidgetDBWrapper db = new WidgetDBWrapper(Bream.getActivity());
        List<WidgetInfo> list = db
                .findBy(WidgetInfo.Attr.WIDGET_ID, wgtId);
        db.close();
        // The insert is requested only when no row has this id; one or more matching rows skip it.
        if (list.size() == 0) {
            WidgetInstallationHelper.notifyWidgetInstalled(wgtId, wgtName,
                    wgtToken, iconWidth, iconHeight, iconBpp, iconData);
        }
    }

}
