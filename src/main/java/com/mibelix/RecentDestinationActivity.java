/*
 * Lists the destinations stored through RecentDestinationUtil and returns the one the user taps to
 * the calling activity. The list is read once in onCreate. DestAdapter draws a title and address
 * row for each PoiResponse, and DestOnItemClickListener sends the chosen entry back and finishes.
 */
package com.mibelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import entity.PoiResponse;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import util.RecentDestinationUtil;

@ContentView(R.layout.activity_recent_destination)
public class RecentDestinationActivity extends Activity{

    @ViewInject(R.id.recent_dest_lv)
    private ListView lv_dest;

    private List<PoiResponse> list;
    private DestAdapter destAdapter;
    private DestOnItemClickListener destOnItemClickListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        // Read once when the screen opens; the list is not reloaded while the screen stays open.
        list = new RecentDestinationUtil(RecentDestinationActivity.this).getDestList();
        // An empty list only triggers a toast. The screen stays open with an empty ListView rather
        // than closing.
        if (list.size() == 0){
            Toast.makeText(RecentDestinationActivity.this, "无常用目的地", Toast.LENGTH_SHORT).show();
        }
        destAdapter = new DestAdapter();
        destOnItemClickListener = new DestOnItemClickListener();
        lv_dest.setAdapter(destAdapter);
        lv_dest.setOnItemClickListener(destOnItemClickListener);
        // The adapter already reads list directly, so this notify only requests a redraw of the
        // data loaded above.
        destAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per list entry by position. The click listener reads list itself rather than
     * going through getItem.
     */
    private class DestAdapter extends BaseAdapter{
        private LayoutInflater layoutInflater;

        public DestAdapter() {
            layoutInflater = LayoutInflater.from(RecentDestinationActivity.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is inflated fresh and filled with the entry's title and address.
            View view = layoutInflater.inflate(R.layout.item_recent_dest,null);
            PoiResponse pr = list.get(position);
            TextView tv_itemTitle = (TextView) view.findViewById(R.id.item_recentdest_tv_title);
            tv_itemTitle.setText(pr.getTitle());
            TextView tv_itemAdd = (TextView) view.findViewById(R.id.item_recentdest_tv_address);
            tv_itemAdd.setText(pr.getAddress());
            return view;
        }
    }

    private class DestOnItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            // PoiResponse is Serializable. The chosen entry goes back under "poi" with result code
            // 8002.
            intent.putExtra("poi", list.get(position));
            setResult(8002,intent);
            finish();
        }
    }
}
