/*
 * Declares the native entry points of the two engine libraries and gives the native side static
 * Java callbacks into Android. loadLibs must run before any native method is called, because JNI
 * resolves those methods against libraries that are already loaded. The natives cover app
 * lifecycle, the GoGi display thread and the Bream engine thread. The Java methods serve the
 * engine's requests for clipboard, network state, intents for non-web URL schemes, documents,
 * sounds, text-box input, locale, memory and display metrics. Most of them reach Android through
 * Bream.getView() or Bream.getActivity(), and the text-box setters move their work onto the view's
 * thread through postUI.
 */
package com.opera;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.MimeTypeMap;

import com.opera.pi.ApplicationHelper;
import com.opera.widgets.Installer;
import com.opera.widgets.WidgetInstallationHelper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Bridge between the Bream engine and Android, including the native methods.
 */

public class BreamNative {
    public static final String TAG = "BreamNative";

    /**
     * Looks up this app's own package entry to find its data directory, then loads lib/libopera.so
     * and then lib/libbream.so by absolute path, in that order. If the package lookup throws, it
     * only logs and returns, so neither library gets loaded.
     */
    public static void loadLibs(Activity context) {
        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getApplicationInfo() failed");
            return;
        }

        String breamLibPath = new File(app.dataDir, "lib/libbream.so").getPath();
        String coreLibPath = new File(app.dataDir, "lib/libopera.so").getPath();
        // System.load takes a full file path, which is why the paths are built from dataDir rather
        // than given as short library names.
        System.load(coreLibPath);
        System.load(breamLibPath);
    }

    // Native app control
    public static native int getApp();

    public static native int appInit(boolean useGpuRendering);

    public static native void logD(String tag, String log);

    public static native void logD(String log);

    public static native boolean surfaceResize(int width, int height);

    public static native boolean resize(int width, int height);

    public static native void hide();

    public static native void show();

    public static native void appDestroy();

    public static native void installWidget(String path);

    public static native void openUrl(String url);

    public static native void commitPrefs();

    public static native void appMinimize();

    public static native void appMaximize();

    public static native int opCreateOpera(String value1, String value2, String value3,
                                           String value4, String value5, String value6);

    public static native int opTerminateOpera();

    // GoGi misc calls
    public static native int gogiInit();

    public static native int chdir(String path);

    public static native int setenv(String name, String value, int override);

    public static native boolean canUseGPU(String infoString);

    public static native int gogiAddFont(String fontPath);

    public static native int openGLInit();

    public static native int gogiShutdown();

    // GoGi display thread control
    public static native int displayThreadInit();

    public static native int gogiThreadInit();

    public static native void gogiThreadRun();

    public static native void gogiThreadStop();

    public static native void gogiThreadDestroy();

    public static native void textBoxReturnKey(int key_code);

    public static native boolean reloadGPUObjects();

    public static native int paint(int display_thread);

    // Bream engine control
    public static native boolean breamLoad(String jar_url, String jar_options);

    public static native int breamMdeInit();

    public static native void breamThreadDestroy();

    public static native int breamThreadInit(int width, int height);

    public static native void breamThreadRun();

    public static native void navigationMovement(int xMovement, int yMovement, long movementTime, int viewHeight);

    public static native boolean handleKeyEvent(int action, int keyCode, int unicode, int eventTime);

    public static native boolean handlePointerEvent(int type, int x, int y, int duration, int eventTime);

    public static native int bitmapPixels(Bitmap bitmap);

    public static native void breamThreadStop();

    public static native void handlePendingMessages();

    public static native int breamAddFont(String fontPath);

    public static native void textBoxUpdate(int id, String value, int begin_index, int end_index);

    public static native void textBoxFinished(int id, boolean canceled);

    public static native void virtualKeyboardChanged();

    /**
     * Posts breamThreadStop to Bream's handler instead of calling it directly, so the stop runs on
     * the thread that owns that handler and this method returns at once.
     */
    public static void requestExit() {
        Bream.getHandler().post(new Runnable() {
            @Override
            public void run() {
                breamThreadStop();
            }
        });
    }

    /**
     * moveTaskToBack(true) sends the whole task to the back; the activity is not finished by this.
     */
    public static void requestMinimize() {
        Bream.getActivity().moveTaskToBack(true);
    }

    /**
     * Does nothing while Bream.getView() returns null.
     */
    public static void requestRedraw() {
        OperaView view = Bream.getView();
        if (view != null) {
            view.requestRedraw();
        }
    }

    /**
     * Needs a non-null view, because the clipboard service comes from the view's context. A null
     * clip is logged as null and then returned as an empty string, so the caller never receives
     * null.
     */
    public static String clipboardGetData() {
        OperaView view = Bream.getView();
        String data;
        ClipboardManager cm = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = cm.getText();
        data = text != null ? text.toString() : null;
        Log.d(TAG, "clipboard: get " + data);
        if (data == null) {
            data = "";
        }
        return data;
    }

    /**
     * A null argument is stored as an empty string.
     */
    public static void clipboardPutData(String data) {
        OperaView view = Bream.getView();
        ClipboardManager cm = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (data == null) {
            data = "";
        }
        Log.d(TAG, "clipboard: put " + data);
        cm.setText(data);
    }

    public static boolean clipboardHasData() {
        OperaView view = Bream.getView();
        ClipboardManager cm = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        boolean has_text = cm.hasText();
        Log.d(TAG, "clipboard: has text" + has_text);
        return has_text;
    }

    /**
     * Only the mobile and wifi network types are checked; any other type of network is ignored.
     * isAvailable reports whether a network could be connected, which is not the same as being
     * connected at this moment.
     */
    public static boolean networkIsAvailable() {
        OperaView view = Bream.getView();
        ConnectivityManager cm = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A device without that radio (e.g. a wifi-only tablet) has no info for its type.
        NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean gprsAvailable = gprs != null && gprs.isAvailable();
        boolean wifiAvailable = wifi != null && wifi.isAvailable();

        return gprsAvailable || wifiAvailable;
    }

    /**
     * Hands a URL that the engine cannot load itself to another Android app. Returns true once an
     * activity has been started, and false when the scheme is unsupported, nothing follows the
     * colon, or parsing fails. The scheme is the text before the first colon and is matched
     * without regard to case. tel, rtsp and market go straight to Intent.getIntent, mailto and
     * sms/smsto are rebuilt as compose intents, and wtai is split by its prefix. Every launch goes
     * through a chooser.
     */
    public static boolean handleUnknowProtocol(String url) {
        OperaView view = Bream.getView();

        Log.d(TAG, "unknown protocol url:" + url);
        String str = url.trim();
        int schema_end = str.indexOf(':');
        // Example: "tel:" has its only colon at the last index and is rejected, as is a string
        // with no colon; "tel:123" gives schema_end 3 and the scheme "tel".
        if (schema_end == -1 || schema_end == (str.length() - 1))
            return false;
        String schema = str.substring(0, schema_end).toLowerCase();
        if ("tel".equalsIgnoreCase(schema)
                || "rtsp".equalsIgnoreCase(schema)
                || "market".equalsIgnoreCase(schema)) {
            try {
                Intent intent = Intent.getIntent(str);
                // The URL comes from the page: only browsable activities, none it names.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                // setSelector only exists from API 15, hence the version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    intent.setSelector(null);
                view.getContext().startActivity(Intent.createChooser(intent, "Open:" + str));
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
        } else if ("mailto".equalsIgnoreCase(schema)) {
            String other = str.substring(schema_end + 1);
            if (!other.startsWith("//"))
                other = "//" + other;
            URI mailtoUri;
            try {
                mailtoUri = new URI(schema, other, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            // The data is a bare "mailto:"; recipients travel in EXTRA_EMAIL, and cc, bcc, body
            // and subject from the query travel as extras.
            Intent sendEmail = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            String address = mailtoUri.getAuthority();
            String query = mailtoUri.getQuery();
            if (query != null) {
                // Each &-separated item is split on "=". Empty items, items without a value and
                // unknown keys are skipped. Only the piece after the first "=" is kept, so
                // "body=a=b" yields "a". cc and bcc values are split on commas or semicolons into
                // arrays.
                for (String item : query.split("&")) {
                    item = item.trim();
                    if (item.length() == 0)
                        continue;

                    String[] pairs = item.split("=");
                    if (pairs.length <= 1)
                        continue;

                    if ("cc".equalsIgnoreCase(pairs[0])) {
                        sendEmail.putExtra(android.content.Intent.EXTRA_CC, pairs[1].split("[,;]"));
                    } else if ("bcc".equalsIgnoreCase(pairs[0])) {
                        sendEmail.putExtra(android.content.Intent.EXTRA_BCC, pairs[1].split("[,;]"));
                    } else if ("body".equalsIgnoreCase(pairs[0])) {
                        sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, pairs[1]);
                    } else if ("subject".equalsIgnoreCase(pairs[0])) {
                        sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, pairs[1]);
                    }
                }
            }

            // With no address, EXTRA_EMAIL gets a one-element array holding "", because splitting
            // an empty string yields one empty element.
            if (null == address)
                address = "";

            sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, address.split("[,;]"));
            String title = "Compose Mail";

            view.getContext().startActivity(Intent.createChooser(sendEmail, title));

        } else if ("sms".equalsIgnoreCase(schema) || "smsto".equalsIgnoreCase(schema)) {
            // Uses the same "//" step as mailto, but here the authority becomes the data URI.
            // Example: "sms:555?body=Hi" gives the data "sms:555" and an sms_body extra of "Hi". A
            // body key and an sms_body key both fill the sms_body extra.
            String other = str.substring(schema_end + 1);
            if (!other.startsWith("//"))
                other = "//" + other;
            URI smsUri;
            try {
                smsUri = new URI(schema, other, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            String address = smsUri.getAuthority();
            String query = smsUri.getQuery();
            Intent sendsms = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(schema + ":" + ((null != address) ? address : "")));
            if (query != null) {
                for (String item : query.split("&")) {
                    item = item.trim();
                    if (item.length() == 0)
                        continue;

                    String[] pairs = item.split("=");
                    if (pairs.length <= 1)
                        continue;

                    if (pairs[0].equalsIgnoreCase("body")
                            || pairs[0].equalsIgnoreCase("sms_body")) {
                        sendsms.putExtra("sms_body", pairs[1]);
                    }
                }
            }
            view.getContext().startActivity(Intent.createChooser(sendsms, "Sms:" + str));

        } else if ("wtai".equalsIgnoreCase(schema)) {
            {
                String lower = str.toLowerCase();
                if (lower.startsWith("wtai://wp/mc;")
                        || lower.startsWith("wtai://wp/sd;")) {
                    String phoneNumber = "";
                    if (str.length() > "wtai://wp/mc;".length())
                        phoneNumber = str.substring("wtai://wp/mc;".length());

                    Intent intent;
                    try {
                        intent = Intent.getIntent("tel:" + phoneNumber);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            intent.setSelector(null);
                        view.getContext().startActivity(Intent.createChooser(intent, "Tel:" + str));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return false;
                    }
                } else if (lower.startsWith("wtai://wp/ap;")) {
                    Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
                    if (str.length() > "wtai://wp/ap;".length())
                    {
                        String[] contactFields = str.substring("wtai://wp/ap;".length()).split(";");
                        if (contactFields.length > 0)
                            intent.putExtra("phone", contactFields[0]);
                        if (contactFields.length > 1)
                            intent.putExtra("name", contactFields[1]);
                        if (contactFields.length > 2)
                            intent.putExtra("notes", contactFields[2]);
                    }
                    view.getContext().startActivity(Intent.createChooser(intent, "add Contact:"));
                } else {
                    // Any other wtai function is reported as unhandled.
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    public static void openDocument(String path, String mimetype) {
        Log.d(TAG, "openDocument in java: path: " + path + " mimetype: " + mimetype);
        String fixedMIME = getFileTypeName(path);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, fixedMIME);
        OperaView view = Bream.getView();
        view.getContext().startActivity(Intent.createChooser(intent, "Open file:"));
    }

    /**
     * Keeps the text after the first "v=" up to the first "&" or "#" and launches it as a
     * vnd.youtube URI. Example: "...watch?v=abc123&x=1#t" gives "abc123". When there is no "v=",
     * nothing is launched, and a URISyntaxException is only printed.
     */
    public static void openYoutube(String resolvedURL) {
        try {
            int ytIndex = resolvedURL.indexOf("v=");
            if (ytIndex != -1) {
                String ytCode = resolvedURL.substring(ytIndex + 2);

                // Clean it up. Might be extra chars at end
                ytIndex = ytCode.indexOf('&');
                if (ytIndex != -1)
                    ytCode = ytCode.substring(0, ytIndex);
                ytIndex = ytCode.indexOf('#');
                if (ytIndex != -1)
                    ytCode = ytCode.substring(0, ytIndex);

                // Generate a vnd things intent
                String ytUri = "vnd.youtube:" + ytCode + "?vndapp=youtube_mobile&vndclient=mv-google&vndel=home";
                Intent intent = Intent.getIntent(ytUri);

                OperaView view = Bream.getView();
                view.getContext().startActivity(Intent.createChooser(intent, "Open Video"));
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "host:port" for the system default proxy, for example host h and port 8080 give
     * "h:8080", or null when no default host is set.
     */
    public static String getProxy() {
        String proxy = null;
        String host = Proxy.getDefaultHost();
        Log.d(TAG, "proxy = " + host + ":" + Proxy.getDefaultPort());
        if (null != host) {
            proxy = host + ":" + Proxy.getDefaultPort();
        }
        return proxy;
    }

    /**
     * Takes as the extension everything after the last dot and asks MimeTypeMap for its type,
     * returning null when none is known. Example: "/x/a.pdf" gives "pdf". With no dot at all,
     * lastIndexOf gives -1, so index becomes 0 and the whole path is used. A dot that sits only in
     * a directory name gives an extension such as "b/file" for "/a.b/file".
     */
    public static String getFileTypeName(String path) {
        Log.d(TAG, "get filetypename:" + path);
        String fixedMIME = null;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        if (mime != null) {
            int index = path.lastIndexOf('.');
            index++;
            String extension = "";
            if (index <= path.length()) {
                extension = path.substring(index);
                fixedMIME = mime.getMimeTypeFromExtension(extension);
            }
        } else {
            return null;
        }
        return fixedMIME;
    }

    /**
     * Each of the three sound methods forwards to the shared OperaPlayer instance; the int
     * returned by start is passed back unchanged.
     */
    public static int playSound(String path, int times, String filetype) {
        OperaPlayer player = OperaPlayer.getInstance();
        return player.start(path, times, filetype);
    }

    public static void stopSound(int id) {
        OperaPlayer player = OperaPlayer.getInstance();
        player.stop(id);
    }

    public static void stopAllSound() {
        OperaPlayer player = OperaPlayer.getInstance();
        player.stopAll();
    }

    /**
     * View.post queues the runnable on the view's UI thread. With no view, the runnable is dropped
     * without notice, and this applies to every text-box setter below.
     */
    public static void postUI(Runnable runnable) {
        OperaView view = Bream.getView();
        if (view != null) {
            view.post(runnable);
        }
    }

    /**
     * Each text-box setter captures its argument in a final variable and forwards it to the
     * NativeInput singleton on the UI thread. Posts run in the order they were made, but only
     * after the setter has returned.
     */
    public static void textBoxSetInstance(final int id) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().setBreamTextBoxInstance(id);
            }
        });
    }

    public static void textBoxSetConstraints(final int constraint) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().SetConstraints(constraint);
            }
        });
    }

    public static void textBoxSetTitle(final String title) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().SetTitle(title);
            }
        });
    }

    public static void textBoxSetValue(final String value) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().SetValue(value);
            }
        });
    }

    public static void textBoxSetMaxLength(final int maxlen) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().SetMaxLength(maxlen);
            }
        });
    }

    public static void textBoxSetCompletions(final String[] completions) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().SetCompletions(completions);
            }
        });
    }

    public static void textBoxSetReturnKeyType(final int returnKeyType) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().SetReturnKeyType(returnKeyType);
            }
        });
    }

    /**
     * Returns true as soon as the show is queued, so the result says nothing about whether the box
     * has appeared.
     */
    public static boolean textBoxShow() {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().Show();
            }
        });
        return true;
    }

    public static void textBoxClose() {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().Close();
            }
        });
    }

    /**
     * Unlike the setters, this reads NativeInput's cache directly on the calling thread, without
     * posting.
     */
    public static String textBoxGetValue() {
        return NativeInput.getInstance().getCache().getValue();
    }

    public static void textBoxSetPosition(final int x, final int y, final int width,
                                          final int height, final int isAnimating) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().SetPosition(x, y, width, height, isAnimating);
            }
        });
    }

    public static void textBoxSetFontHeight(final int h) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().setTextHeight(h);
            }
        });
    }

    public static void textBoxSetNotifyOnChange(final boolean notifyOnChange) {
        postUI(new Runnable() {
            @Override
            public void run() {
                NativeInput.getInstance().setNotifyOnChange(notifyOnChange);
            }
        });
    }

    public static int getKeyboardHeight() {
        return NativeInput.getInstance().getKeyboardHeight();
    }

    public static void showKeyboard(final boolean visible, final int ime_type) {
        Log.d("showKeyboard >>>>>>>>>>>>>>>>> " + ime_type);
    }

    /**
     * Passes the delay on to the view; with no view, the call is dropped.
     */
    public static void handleUiMessages(int delay) {
        OperaView view = Bream.getView();
        if (view != null) {
            view.handleNativeMessages(delay);
        }
    }

    /**
     * Builds an AutoCompleteRunnable for str and posts it to the view's thread; this needs a
     * non-null view.
     */
    public static void autoComplete(String str, int leftNavigationCompletes) {
        AutoCompleteRunnable runnable = new AutoCompleteRunnable(str);
        OperaView view = Bream.getView();
        view.post(runnable);
    }

    /**
     * Maps the default locale's language to one of a fixed set of tags. The listed languages map
     * to themselves, except en and es, which gain a region (en-US, es-ES). zh becomes zh-TW for
     * the country TW and zh-CN for any other country, so zh_HK gives zh-CN. Every unlisted
     * language falls back to en-US.
     */
    public static String getSystemLanguage() {
        String system_language = Locale.getDefault().getLanguage();
        if (system_language.equalsIgnoreCase("cs"))
            return "cs";
        if (system_language.equalsIgnoreCase("da"))
            return "da";
        if (system_language.equalsIgnoreCase("de"))
            return "de";
        if (system_language.equalsIgnoreCase("en"))
            return "en-US";
        if (system_language.equalsIgnoreCase("es"))
            return "es-ES";
        if (system_language.equalsIgnoreCase("fr"))
            return "fr";
        if (system_language.equalsIgnoreCase("it"))
            return "it";
        if (system_language.equalsIgnoreCase("ja"))
            return "ja";
        if (system_language.equalsIgnoreCase("ko"))
            return "ko";
        if (system_language.equalsIgnoreCase("nb"))
            return "nb";
        if (system_language.equalsIgnoreCase("nl"))
            return "nl";
        if (system_language.equalsIgnoreCase("nn"))
            return "nn";
        if (system_language.equalsIgnoreCase("pl"))
            return "pl";
        if (system_language.equalsIgnoreCase("pt"))
            return "pt";
        if (system_language.equalsIgnoreCase("ru"))
            return "ru";
        if (system_language.equalsIgnoreCase("sv"))
            return "sv";
        if (system_language.equalsIgnoreCase("zh")) {
            if (Locale.getDefault().getCountry().equalsIgnoreCase("TW"))
                return "zh-TW";
            return "zh-CN";
        }
        return "en-US";
    }

    // Total memory is estimated as twice the available memory (in MB)
    public static int getTotalMemory() {
        return getFreeMemory() * 2;
    }

    /**
     * availMem is in bytes; dividing by 0x100000 (1 MiB) truncates to whole megabytes, so
     * 314572800 bytes gives 300.
     */
    public static int getFreeMemory() {
        ActivityManager am = (ActivityManager) Bream.getView().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        return (int) (mi.availMem / 0x100000);
    }

    /**
     * Holds the last value passed to setFullScreen. It is set at once on the calling thread, while
     * the activity itself changes later on the UI thread.
     */
    public static boolean bream_fullscreen_setting = false;

    /**
     * The posted runnable casts the activity to Opera, so it fails if the activity is any other
     * type.
     */
    public static void setFullScreen(final boolean fullScreen) {
        bream_fullscreen_setting = fullScreen;
        Bream.getView().post(new Runnable() {
            @Override
            public void run() {
                Opera opera_activity = (Opera) Bream.getActivity();
                opera_activity.setFullScreen(fullScreen);
            }
        });
    }

    public static void sendWidgetInstalledBroadcast(String widget_id, String title,
                                                    long last_modified_ms, int icon_width, int icon_height,
                                                    int bpp, byte[] icon_data) {
        Installer.notifyWidgetInstalled(widget_id, title, last_modified_ms,
                icon_width, icon_height, bpp, icon_data);
    }

    public static void sendWidgetUninstalledBroadcast(String widget_id) {
        WidgetInstallationHelper.notifyWidgetUninstalled(widget_id);
    }

    /**
     * Marks the activity initialized before the broadcast is sent, so the flag is already set when
     * any receiver runs.
     */
    public static void sendOperaInitializedMessage() {
        Opera opera_activity = (Opera) Bream.getActivity();
        opera_activity.setInitialized(true);
        Bream.sendBroadcast(R.string.action_ui_initialized);
    }

    /**
     * Always raises the window; the second broadcast is sent only when clear_onload_gogi_flag is
     * true.
     */
    public static void raiseApplicationWidnow(boolean clear_onload_gogi_flag) {
        ApplicationHelper.raiseApplicationWindow();
        if (clear_onload_gogi_flag == true)
            Bream.sendBroadcast(R.string.action_app_widget_clear_flags);
    }

    public static void hideApplicationWindow() {
        ApplicationHelper.hideApplicationWindow();
    }

    public static void setEulaAgreed() {
        ApplicationHelper.setBooleanPref(Bream.getActivity(), ApplicationHelper.ApplicationPrefs.EULA_AGREE, true);
    }

    /**
     * Both display getters read the default display's metrics afresh on each call, so a change in
     * size or orientation is picked up the next time.
     */
    public static int getDisplayWidth() {
        DisplayMetrics disp = new DisplayMetrics();
        Bream.getActivity().getWindowManager().getDefaultDisplay().getMetrics(disp);
        return disp.widthPixels;
    }

    public static int getDisplayHeight() {
        DisplayMetrics disp = new DisplayMetrics();
        Bream.getActivity().getWindowManager().getDefaultDisplay().getMetrics(disp);
        return disp.heightPixels;
    }

    /**
     * Uses the top edge of the decor view's visible frame as the status bar height; this is 0 when
     * nothing covers the top of the window.
     */
    public static int getStatusBarHeight() {
        Rect rectgle = new Rect();
        Window window = Bream.getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        return rectgle.top;
    }

}
