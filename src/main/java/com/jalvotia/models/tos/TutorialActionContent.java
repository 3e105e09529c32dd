/*
 * Fixed set of two tutorial entries, built in the constructor and kept both in the public ITEMS
 * list, in insertion order, and in a map keyed by id.
 */
package com.jalvotia.models.tos;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TutorialActionContent {

    private CirclePageIndicator indicator;
    public final List<TutorialActionItem> ITEMS = new ArrayList<TutorialActionItem>();
    private final Map<String, TutorialActionItem> ITEM_MAP = new HashMap<String,TutorialActionItem>();

    public TutorialActionContent( ) {
        addItem(new TutorialActionItem("tutorial1", "Start Meal Plan Tutorial"));
        addItem(new TutorialActionItem("tutorial2", "Start Health Dollar Tutorial"));
    }

    /**
     * A repeated id would replace the map entry while the list kept both copies.
     */
    private void addItem(TutorialActionItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    /**
     * An inner, non-static class, so items can only be built with an enclosing
     * TutorialActionContent; toString returns the label text.
     */
    public class TutorialActionItem {
        public final String id;
        public final String content;

        public TutorialActionItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }
    }

}
