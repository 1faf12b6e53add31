/*
 * Shows a grid of additional sounds that an ImagesActivity can assign to one channel of one
 * player, leaving out the sound already in use. The constructor stores the target player, channel
 * and current sound. onCreate inflates the layout, sets a bundled typeface on the title and cancel
 * button, and attaches the inner adapter. The adapter builds its row list once, at construction,
 * and tapping a row sends the choice back to the activity and closes the dialog. Cancel only
 * closes it.
 */
package com.ralrelio.windsounds;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.ralrelio.windsounds.util.PositionSwitcher;

import java.util.ArrayList;
import java.util.Arrays;

public class AddSoundsChoiceDialog extends Dialog {

    /**
     * Typed as ImagesActivity rather than Context because the adapter needs its resource lookups
     * and changePlayerSound.
     */
    ImagesActivity imagesActivity;
    /**
     * Sound position that is kept out of the grid, so the sound already playing on this channel is
     * not offered again.
     */
    final int currentSoundPosition;
    final int playerPosition;
    final int channelIndex;

    public AddSoundsChoiceDialog(@NonNull ImagesActivity context, int playerPosition, int channelIndex, int currentSoundPosition) {
        super(context, R.style.transparentDialogTheme);
        imagesActivity = context;
        this.playerPosition = playerPosition;
        this.channelIndex = channelIndex;
        this.currentSoundPosition = currentSoundPosition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = imagesActivity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.add_sounds_dlg, null);
        setContentView(contentView);
        // The typeface is read from assets on every onCreate, so each new dialog loads it again.
        final Typeface blackTypeface = Typeface.createFromAsset(imagesActivity.getAssets(), "Lato-Black.ttf");
        ((TextView) findViewById(R.id.add_sounds_title)).setTypeface(blackTypeface);
        ((Button) findViewById(R.id.add_sounds_button_cancel)).setTypeface(blackTypeface);
        findViewById(R.id.add_sounds_button_cancel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        GridView lv = findViewById(R.id.add_sounds_list);
        // The adapter fixes its rows here, so sounds that become available while the dialog is
        // open do not show up.
        lv.setAdapter(new AdditionalSoundsListAdapter(imagesActivity, R.layout.add_sounds_list_item, currentSoundPosition));
    }

    /**
     * A non-static inner class, so rows can reach the dialog's player and channel and call its
     * dismiss.
     */
    public class AdditionalSoundsListAdapter extends ArrayAdapter<String> {

        ImagesActivity activity;
        final int itemLayoutResId;
        /**
         * Indexed by sound position, not by grid row.
         */
        final ArrayList<String> soundNames;
        /**
         * Maps a grid row index to a sound position, in PositionSwitcher order.
         */
        final ArrayList<Integer> switchedPositions = new ArrayList<>();
        final int excludedPosition;

        /**
         * Always null: the base ArrayAdapter is given no list, and rows are driven by
         * switchedPositions instead.
         */
        @Nullable
        @Override
        public String getItem(int position) {
            return null;
        }

        public AdditionalSoundsListAdapter(@NonNull ImagesActivity activity, int itemLayoutResId, int excludedPosition) {
            super(activity, itemLayoutResId);
            this.activity = activity;
            soundNames = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.additional_sounds)));
            this.itemLayoutResId = itemLayoutResId;
            this.excludedPosition = excludedPosition;
            // Each switcher index is mapped through getSwitchedPosition and kept only if it is not
            // the excluded sound and has both a sound id and a photo id above zero. For example,
            // if indices 0 and 1 map to 3 and 0 and the excluded position is 0, only 3 becomes a
            // row.
            PositionSwitcher ps = new PositionSwitcher(activity);
            for (int i = 0; i < ps.size(); i++) {
                int pos = ps.getSwitchedPosition(i);
                if (pos != excludedPosition &&
                        activity.getAdditionalSoundId(pos) > 0 && activity.getAdditionalPhotoId(pos) > 0) {
                    switchedPositions.add(pos);
                }
            }
        }

        /**
         * Overridden because the base adapter's own list stays empty and would report zero rows.
         */
        @Override
        public int getCount() {
            return switchedPositions.size();
        }


        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater gInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = gInflater.inflate(itemLayoutResId, null);
            }

            // Turns the grid row into the sound position used for the image, the name and the
            // click.
            int pos = switchedPositions.get(position);

            AppCompatImageView addSndItemImg = rowView.findViewById(R.id.addSoundListItemImage);
            addSndItemImg.setImageResource(activity.getAdditionalPhotoId(pos));
            addSndItemImg.setColorFilter(activity.getResources().getColor(R.color.orange_buttons));
            ((TextView) rowView.findViewById(R.id.addSoundListItemName)).setText(soundNames.get(pos));
            // The listener is set again on every bind, so a recycled row always sends its current
            // position.
            rowView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.changePlayerSound( getDialog().playerPosition, getDialog().channelIndex, pos);
                    // Resolves to the enclosing dialog's dismiss, because ArrayAdapter has no such
                    // method.
                    dismiss();
                }
            });

            return rowView;
        }
        final AddSoundsChoiceDialog getDialog() {
            return AddSoundsChoiceDialog.this;
        }
    }
}
