/*
 * Loads each compiled app resource under Robolectric. For each resource folder it takes the file
 * names and maps each to its generated R field by reflection, then inflates or loads that id
 * through a context themed with AppTheme. Menus go into a fresh popup menu that must end up with
 * items.
 */
package de.ixnovo.kaidroid.inventur;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's own resources (src/main/res) as aapt compiled them: every layout inflates with the
 * app theme, every drawable, mipmap and menu loads. A plain Application: this needs no server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * Layouts and drawables are resolved through this AppTheme wrapper, so theme attribute
     * references in them have a theme to read from.
     */
    private final ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (String name : names("layout"))
            assertNotNull(name, inflater.inflate(R.layout.class.getField(name).getInt(null), null, false));
    }

    @Test
    public void everyDrawableAndMenuLoads() throws Exception {
        for (String name : names("drawable"))
            assertNotNull(name, ctx.getDrawable(R.drawable.class.getField(name).getInt(null)));
        // Mipmap names are taken from the mdpi folder alone; a mipmap that exists only in another
        // density folder is not checked.
        for (String name : names("mipmap-mdpi"))
            assertNotNull(name, ctx.getDrawable(R.mipmap.class.getField(name).getInt(null)));
        MenuInflater menuInflater = new MenuInflater(ctx);
        for (String name : names("menu")) {
            // A new popup for each menu keeps the size check to that one menu's items.
            PopupMenu popup = new PopupMenu(ctx, new View(ctx));
            menuInflater.inflate(R.menu.class.getField(name).getInt(null), popup.getMenu());
            assertTrue(name, popup.getMenu().size() > 0);
        }
    }

    private static String[] names(String dir) {
        String[] files = new File("src/main/res", dir).list();
        // A missing folder gives null and an empty one zero names, and both fail here, so the
        // loops above cannot pass by checking nothing.
        assertTrue(dir, files != null && files.length > 0);
        for (int i = 0; i < files.length; i++)
            files[i] = files[i].substring(0, files[i].indexOf('.'));
        return files;
    }
}
