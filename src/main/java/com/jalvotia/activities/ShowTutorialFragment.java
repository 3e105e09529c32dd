/*
 * Lists the tutorials from TutorialActionContent.ITEMS and opens the chosen one in the
 * img_fragments container. The adapter is built once in onCreate and attached to the ListView in
 * onCreateView. A click at position 0 opens MealPlanTutorial, and any other position opens
 * HealthDollarTutorial; each is added to the back stack so Back returns to the list. The inner
 * adapter draws every row itself in getView.
 */
package com.jalvotia.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.TutorialActionContent;
import com.jalvotia.utils.TrackedFragment;

import java.util.List;

/**
 * ShowTutorialFragment.java
 *
 *         Purpose - Shows the list of available tutorials
 */
public class ShowTutorialFragment extends TrackedFragment {

    /**
     * The adapter for the tutorial list.
     */
    public ListAdapter mAdapter;
    /**
     * Its ITEMS list is the adapter's backing data, so row positions line up with the click switch
     * below.
     */
    public final TutorialActionContent tutorialActionContent = new TutorialActionContent();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ShowTutorialFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate so the same adapter is reattached if only the view is recreated.
        mAdapter = new CustomAdapters<String>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, tutorialActionContent.ITEMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_list, container, false);

        // Set the adapter
        AdapterView<ListAdapter> mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks

        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View v,
                                    int position, long id) {
                // Only position 0 is mapped explicitly; every other row opens the health dollar
                // tutorial.
                switch(position)
                {
                    case 0:
                        MealPlanTutorial mealPlanTutorial = new MealPlanTutorial();
                        FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
                        transaction1.replace(R.id.img_fragments, mealPlanTutorial);
                        // Adding to the back stack lets Back restore this list instead of leaving
                        // the container empty.
                        transaction1.addToBackStack(null);
                        transaction1.commit();
                        break;

                    default:
                        HealthDollarTutorial healthDollarTutorial = new HealthDollarTutorial();
                        FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                        transaction2.replace(R.id.img_fragments, healthDollarTutorial);
                        transaction2.addToBackStack(null);
                        transaction2.commit();
                        break;
                }
            }
        });

        return view;
    }


    /**
     * Adapter that shows each tutorial item as a single bold line.
     */

    public class CustomAdapters<M> extends ArrayAdapter<TutorialActionContent.TutorialActionItem>
    {

        public final int layoutResourceId;
        public final int textitem;
        public final Context context;
        /**
         * Same list given to super; getView reads each row's content from it by position.
         */
        public List<TutorialActionContent.TutorialActionItem> data;

        public CustomAdapters(FragmentActivity context, int tutorial_list, int text, List<TutorialActionContent.TutorialActionItem> objects) {
            super(context,text, objects);
            layoutResourceId=text;
            this.context=context;
            textitem=tutorial_list;
            data=objects;
            String[] tag=new String[objects.size()];

        }

        public class ViewHolder
        {
            public TextView text1;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a view is inflated and its TextView cached in a ViewHolder tag
            // only when convertView is null, otherwise the cached holder is reused.
            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView==null) {
                convertView=inflater.inflate(R.layout.single_line_listview_item,parent,false);
                holder=new ViewHolder();
                holder.text1=(TextView) convertView.findViewById(R.id.sampleTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // A recycled row keeps its old state, so text, bold style and colours are set on every
            // call; both branches give black text on a white background.
            holder.text1.setText(data.get(position).content);
            holder.text1.setTypeface(null, Typeface.BOLD);
            if(position == 0) {
                holder.text1.setTextColor(Color.BLACK);
                convertView.setBackgroundColor(Color.WHITE);

            } else {
                holder.text1.setTextColor(Color.BLACK);
                convertView.setBackgroundColor(Color.WHITE);

            }
            return convertView;
        }

    }
}
