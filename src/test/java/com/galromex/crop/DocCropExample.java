/*
 * Runs one full session as an app would. It sets the props, then sends initCropper with the image
 * from the "image" property and corners from the "points" property, read as comma-separated x,y
 * values; without that property it sends null so the detector runs. It waits for the corners and
 * then sends each command in "commands" (cropImg then saveImg by default), copying every saved
 * file into target/ before tearing the view down.
 */
package com.galromex.crop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

// Drives DocCropView as an app does, printing each event (see the README). Saved images are copied
// into target/, as Robolectric deletes its cache.
@RunWith(RobolectricTestRunner.class)
public class DocCropExample {
    @Test
    public void run() throws Exception {
        DocCropTest react = new DocCropTest();
        react.mManager.setNormalColor(react.mView, "#FFFFFF");
        react.mManager.setActiveColor(react.mView, "#FF9800");
        react.mManager.setLineColor(react.mView, "#2196F3");
        react.mManager.setCropBtnSize(react.mView, 24);
        String xy = System.getProperty("points");
        react.command("initCropper", xy == null ? null
                : DocCropTest.points(Arrays.stream(xy.split(",")).mapToDouble(Double::parseDouble).toArray()),
                System.getProperty("image"));
        // Blocks until the corners are shown, whether they were given or detected.
        react.await("onFindPointsDone");
        for (String command : System.getProperty("commands", "cropImg,saveImg").split(",")) {
            react.command(command);
            // Only saveImg has an event to wait for. The other commands finish within command's
            // idle.
            String saved = command.equals("saveImg") ? react.await("onSaveImgDone").getString("imgPath") : null;
            if (saved != null) {
                Files.copy(Paths.get(saved), Paths.get("target", new File(saved).getName()));
            }
        }
        react.command("uninitCropper");
        react.close();
    }
}
