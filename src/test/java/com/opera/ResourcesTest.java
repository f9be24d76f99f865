/*
 * Checks with Robolectric that the app's layouts and resource ids match what the main code relies
 * on. One test inflates the sw, gl and videoplayer layouts, checks the class of the view behind
 * each id, and checks that the two text inputs in sw start hidden. The other test scans every main
 * source file for R.type.name references and checks that each field's id resolves back to the same
 * type and name.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        // A plain Activity built by Robolectric is enough as an inflation context; inflating with
        // a null parent returns the layout's root view without attaching it anywhere.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LayoutInflater inflater = LayoutInflater.from(activity);

        View sw = inflater.inflate(R.layout.sw, null);
        assertTrue(sw.findViewById(R.id.my_view) instanceof OperaSwView);
        assertTrue(sw.findViewById(R.id.native_input) instanceof URLEditView);
        // Compares the exact class rather than using instanceof, so any subclass of EditView in
        // this slot fails the check, unlike the checks on the other two ids.
        assertEquals(EditView.class, sw.findViewById(R.id.native_input_multiline).getClass());
        assertEquals(View.GONE, sw.findViewById(R.id.native_input).getVisibility());
        assertEquals(View.GONE, sw.findViewById(R.id.native_input_multiline).getVisibility());

        View gl = inflater.inflate(R.layout.gl, null);
        assertTrue(gl.findViewById(R.id.my_view) instanceof OperaGpuView);
        assertTrue(gl.findViewById(R.id.native_input) instanceof URLEditView);
        assertEquals(EditView.class, gl.findViewById(R.id.native_input_multiline).getClass());

        View video = inflater.inflate(R.layout.videoplayer, null);
        assertTrue(video.findViewById(R.id.surface_view) instanceof VideoView);
    }

    /** Each R.type.name in the main code resolves to the resource of that name. */
    @Test
    public void everyIdTheCodeUsesResolvesToItsName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The leading [^.\w] rejects matches where R ends a longer name or follows a dot, such as
        // android.R.id.x. Group 1 is the resource type and group 2 the name, so " R.layout.sw"
        // gives "layout" and "sw".
        Pattern use = Pattern.compile("[^.\\w]R\\.(\\w+)\\.(\\w+)");
        int checked = 0;
        try (Stream<java.nio.file.Path> files = Files.walk(new File("src/main/java").toPath())) {
            // The method reference turns the stream into an Iterable, so the IOException from
            // readAllBytes can propagate out of the loop body. Path.endsWith compares whole name
            // elements, so only a file named exactly R.java is skipped, not one like FooR.java.
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files
                    .filter(p -> p.toString().endsWith(".java") && !p.endsWith("R.java"))::iterator) {
                Matcher m = use.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) {
                    // Loads the nested class by its binary name, R$type. An unknown type or name
                    // throws and fails the test instead of being skipped.
                    Field field = Class.forName("com.opera.R$" + m.group(1)).getField(m.group(2));
                    int id = field.getInt(null);
                    // getResourceName gives "package:type/name", so R.string.foo must come back as
                    // "com.opera:string/foo". The failure message names the file and the matched
                    // text.
                    assertEquals(file + ": " + m.group(),
                            "com.opera:" + m.group(1) + "/" + m.group(2),
                            context.getResources().getResourceName(id));
                    checked++;
                }
            }
        }
        // Makes a pattern or path change that finds few or no uses fail, instead of passing with
        // nothing checked.
        assertTrue(checked > 40);
    }
}
