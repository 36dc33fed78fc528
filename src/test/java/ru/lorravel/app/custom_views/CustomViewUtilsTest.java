/*
 * Checks that CustomViewUtils.groupToList turns a ConstraintLayout Group's referenced ids into
 * views in the order the Group lists them, not in the order the views were added to the layout.
 */
package ru.lorravel.app.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewUtilsTest {

    @Test
    public void groupToListKeepsTheGroupsOrder() {
        Context context = RuntimeEnvironment.getApplication();
        ConstraintLayout root = new ConstraintLayout(context);
        TextView first = new TextView(context);
        TextView second = new TextView(context);
        // Both views need distinct ids, because the Group refers to its members only by id.
        first.setId(View.generateViewId());
        second.setId(View.generateViewId());
        root.addView(first);
        root.addView(second);
        Group group = new Group(context);
        root.addView(group);
        // The ids are given in the reverse of the addView order, so a result that followed the
        // layout's child order would fail the assertions below.
        group.setReferencedIds(new int[]{second.getId(), first.getId()});

        // The lambda hands groupToList the layout root, and the group is passed next to it.
        List<TextView> views = CustomViewUtils.groupToList(() -> root, group);

        assertEquals(2, views.size());
        assertSame(second, views.get(0));
        assertSame(first, views.get(1));
    }
}
