package com.melnebex.hseq.ia;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.model.IAEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.kingspan.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IAMainFragmentTest extends IATestSupport {

    private MasterActivity openTab() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        master.findViewById(R.id.menu_ia).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return master;
    }

    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void templatesListSearchAndOpenANewForm() {
        MasterActivity master = openTab();
        ListView list = master.findViewById(android.R.id.list);
        assertEquals(List.of("Scaffold inspection", "Excavation check", "Waste sorting round"), rowTitles(list));

        ((SearchView) master.findViewById(R.id.searchview)).setQuery("SORT", false);
        assertEquals(List.of("Waste sorting round"), rowTitles(list));

        list.getAdapter().getView(0, null, list).performClick();
        Intent started = shadowOf(master).getNextStartedActivity();
        assertEquals(IAActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("83", ((IAEditor) started.getSerializableExtra("iaEditor")).getId());
    }
}
