/*
 * Finds every compiled view-binding class on disk under target/classes and inflates its layout
 * through the class's static inflate method with the app theme. It then checks that each public
 * instance field is a non-null View, or a nested binding that has a root. Failures are collected
 * rather than thrown, so one run reports every broken binding, and a minimum count catches an
 * empty or moved directory.
 */
package ru.lorravel.app.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.lorravel.app.R;

@RunWith(RobolectricTestRunner.class)
public class BindingsInflateTest {

    /** Every compiled binding class inflates its layout and finds each view it holds. */
    @Test
    public void everyBindingInflatesItsLayoutWithAllItsViews() throws Exception {
        // The AppTheme wrapper gives the layouts the theme attributes they may resolve while
        // inflating.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        File dir = new File("target/classes/ru/lorravel/app/databinding");
        List<String> failures = new ArrayList<>();
        int count = 0;
        for (String file : dir.list()) {
            if (!file.endsWith("Binding.class")) continue;
            Class<?> type = Class.forName("ru.lorravel.app.databinding." + file.replace(".class", ""));
            ViewGroup parent = new ConstraintLayout(inflater.getContext());
            ViewBinding binding;
            try {
                // Most bindings have inflate(inflater, parent, attachToParent); bindings of merge
                // layouts have only the two-argument form, which the NoSuchMethodException branch
                // falls back to.
                Method inflate = type.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
                binding = (ViewBinding) inflate.invoke(null, inflater, parent, false);
            } catch (NoSuchMethodException merge) {
                binding = (ViewBinding) type.getMethod("inflate", LayoutInflater.class, ViewGroup.class)
                        .invoke(null, inflater, parent);
            } catch (Exception e) {
                // When inflate itself throws, reflection wraps the error, and getCause puts the
                // inflation error into the report.
                failures.add(type.getSimpleName() + ": " + e.getCause());
                continue;
            }
            assertNotNull(binding.getRoot());
            for (Field field : type.getFields()) {
                // Only instance fields hold the binding's views; static members are not part of
                // what it found.
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object view = field.get(binding);
                if (view == null) failures.add(type.getSimpleName() + "." + field.getName() + " is null");
                else if (view instanceof ViewBinding) assertNotNull(((ViewBinding) view).getRoot());
                else assertTrue(view instanceof View);
            }
            count++;
        }
        // Comparing against an empty string makes a failed assertion print every collected
        // failure, one per line.
        assertEquals("", String.join("\n", failures));
        // The lower bound fails the test if the scan found fewer bindings than expected, for
        // example when the directory holds none.
        assertTrue("bindings found: " + count, count >= 59);
    }
}
