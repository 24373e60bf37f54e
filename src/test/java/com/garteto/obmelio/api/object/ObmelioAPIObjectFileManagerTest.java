/*
 * Checks the round trip through ObmelioAPIObjectFileManager. A list of ObmelioAPISerializData
 * written to an app-private file reads back with the same fields, and fields never set stay null.
 * Reading a file that does not exist, or one that does not hold a serialized object, gives null
 * instead of an exception.
 */
package com.garteto.obmelio.api.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** The feed cache: a list of ObmelioAPISerializData kept in a private file. */
@RunWith(RobolectricTestRunner.class)
public class ObmelioAPIObjectFileManagerTest {

    @Test
    public void aListComesBackAsWrittenAndABadFileAsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ObmelioAPISerializData item = new ObmelioAPISerializData();
        item.setLinkUrl("https://shop.example/outlet/1");
        item.setRank("1");
        item.setBrandName("Obmelio");
        ArrayList<ObmelioAPISerializData> list = new ArrayList<>();
        list.add(item);
        ObmelioAPIObjectFileManager.writeObjectFile(app, list, "List.obj");

        // readObjectFile's result needs this cast, so the caller must know which type the named
        // file holds.
        @SuppressWarnings("unchecked")
        ArrayList<ObmelioAPISerializData> read =
                (ArrayList<ObmelioAPISerializData>) ObmelioAPIObjectFileManager.readObjectFile(app, "List.obj");
        assertEquals(1, read.size());
        assertEquals("https://shop.example/outlet/1", read.get(0).getLinkUrl());
        assertEquals("1", read.get(0).getRank());
        assertEquals("Obmelio", read.get(0).getBrandName());
        // The image URL was never set, so it comes back as null and not as an empty string.
        assertNull(read.get(0).getImageUrl());

        assertNull(ObmelioAPIObjectFileManager.readObjectFile(app, "Missing.obj"));
        // Mode 0 is the private mode, so this file sits with the others that readObjectFile opens.
        // Its bytes are not a Java serialization stream, so reading it must fail and give null.
        try (FileOutputStream out = app.openFileOutput("Bad.obj", 0)) {
            out.write("not a serialized list".getBytes());
        }
        assertNull(ObmelioAPIObjectFileManager.readObjectFile(app, "Bad.obj"));
    }
}
