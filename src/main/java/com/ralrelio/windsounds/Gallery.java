/*
 * Fills a ListView with a header and images inside a MainActivity, each image tied to a sound
 * position and a like toggle. Callers add entries through add, which reads only the image bounds
 * to scale its height to a given width and then stores it in the adapter. Rows use bitmaps from an
 * LruCache measured in kilobytes, or start a background load with a progress bar. likeList is a
 * private copy of the list passed in. Each toggle updates it and saves it to shared preferences.
 * destroy empties the adapter, the cache and the likes.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.collection.LruCache;

import com.soldanor.myutilities.BitmapLoaderFromResource;
import com.soldanor.myutilities.ImageHolder;

import java.util.ArrayList;

public class Gallery {

    /**
     * A copy of the constructor's list, so toggles do not change the caller's list. getLikeList
     * returns this live list itself.
     */
    private ArrayList<Integer> likeList = new ArrayList<>();
    private Context context;
    /**
     * The constructor casts its context to this type, so any other Context throws
     * ClassCastException.
     */
    private MainActivity mainActivity;
    private View rootView;
    private LruCache<String, Bitmap> bitmapCache;

    public Gallery(Context context, View root, ArrayList<Integer> likeList) {
        this.context = context;
        mainActivity = (MainActivity) context;
        rootView = root;
        this.likeList.addAll(likeList);
        // Cache limit is a quarter of the heap in KB. For example, a 256 MB heap gives 262144 KB
        // and a cache of 65536 KB. sizeOf must also return KB so the units match.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
        LayoutInflater inflater = mainActivity.getLayoutInflater();
        View header = inflater.inflate(R.layout.gallery_list_header, null);
        ListView lv = rootView.findViewById(R.id.gallery_list);
        // The header goes in before setAdapter, so ListView wraps the adapter in a
        // HeaderViewListAdapter, which add and destroy unwrap. It also takes list position 0.
        lv.addHeaderView(header);
        lv.setCacheColorHint(0x00000000);
        lv.setAdapter(new GalleryListViewAdapter());
    }

    /**
     * Decodes bounds only, then scales. For example, imgWidth 540 over an outWidth of 1080 gives
     * koef 0.5, so an outHeight of 720 becomes 360.
     */
    public void add(int itemResId, String itemText, int sndPosition, int imgWidth){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode dimensions from file, without loading the bitmap in memory
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeResource(mainActivity.getResources(), itemResId, options);
        float koef = (float)imgWidth / options.outWidth;
        int imgHeight = (int) (options.outHeight * koef);
        ListView lv = rootView.findViewById(R.id.gallery_list);
        // The cast depends on the header added in the constructor; without a header the adapter
        // would not be wrapped.
        GalleryListViewAdapter adapter = (GalleryListViewAdapter)((HeaderViewListAdapter)lv.getAdapter()).getWrappedAdapter();
        adapter.add(itemResId, itemText, sndPosition, imgWidth, imgHeight);
    }

    public void destroy(){
        ListView lv = rootView.findViewById(R.id.gallery_list);
        GalleryListViewAdapter adapter = (GalleryListViewAdapter)((HeaderViewListAdapter)lv.getAdapter()).getWrappedAdapter();
        adapter.clear();
        bitmapCache.evictAll();
        likeList.clear();
    }

    public ArrayList<Integer> getLikeList() {
        return likeList;
    }

    public boolean isShown(){
        return rootView.findViewById(R.id.gallery_list).isShown();
    }

    /**
     * The position counts the header row at index 0.
     */
    public void setSelected(int itemPosition) {
        ListView lv = rootView.findViewById(R.id.gallery_list);
        lv.setSelection(itemPosition);
    }

    public class GalleryListViewAdapter extends BaseAdapter{

        private ArrayList<ItemHolder> items = new ArrayList<>();

        GalleryListViewAdapter(){
            items.clear();
        }

        public void add(int itemResId, String itemText, int sndPosition, int imgSizeWidth, int imgSizeHeight){
            // itemPosition is the list size before insertion, so it equals the entry's index at
            // the time it was added.
            ItemHolder itemHolder = new ItemHolder(itemResId, items.size(), itemText, imgSizeWidth, imgSizeHeight, sndPosition);
            items.add(itemHolder);
        }

        public void clear(){
            items.clear();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                rowView = inflater.inflate(R.layout.gallery_list_item, null);
            }

            final int sndPosition = items.get(position).sndPosition;

            final ImageView imageView = rowView.findViewById(R.id.gallery_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.startImagesAndHideGallery(sndPosition);
                }
            });

            AppCompatButton likeBt = rowView.findViewById(R.id.like);
            // The button's selected state is rebuilt from likeList on each bind, because rows are
            // recycled.
            likeBt.setSelected(likeList.contains(sndPosition));
            likeBt.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting appends the position. Deselecting loops until no copy remains, so
                    // duplicates are cleared too. The state is then read back from the list, not
                    // from the toggle.
                    boolean selected = !view.isSelected();
                    if (selected)
                        likeList.add(sndPosition);
                    else
                        while ( likeList.indexOf(sndPosition) != -1)
                            likeList.remove(likeList.indexOf(sndPosition));
                    view.setSelected(likeList.contains(sndPosition));
                    LikeList.saveLikeListInSharedPreferences(context, likeList);
                }
            });

            // The height is set before any bitmap arrives, so the row keeps its final size while
            // loading.
            imageView.getLayoutParams().height = items.get(position).imgSizeHeight;

            Bitmap bm = null;
            if (bitmapCache != null){
                // Cache keys are the resource id as a string.
                bm = bitmapCache.get(String.valueOf(items.get(position).itemResId));
                if (bm != null)
                    imageView.setImageBitmap(bm);
            }
            final ProgressBar pb = rowView.findViewById(R.id.gallery_progress);
            if (bm == null) {
                // The tag carries the row position and progress bar for the loader. The bitmap is
                // requested at the stored scaled size in RGB_565, and the cache is passed along.
                ImageHolder imgHolder = new ImageHolder(position, pb);
                imageView.setTag(imgHolder);
                pb.setVisibility(View.VISIBLE);
                BitmapLoaderFromResource.loadBitmap(context, items.get(position).itemResId, imageView, items.get(position).imgSizeWidth, items.get(position).imgSizeHeight, Bitmap.Config.RGB_565, bitmapCache);
            } else {
                pb.setVisibility(View.INVISIBLE);
            }
            return rowView;
        }
    }

}
