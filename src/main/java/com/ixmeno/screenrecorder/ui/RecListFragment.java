/*
 * Shows the recorded video files in a list and lets the user play, share or delete them, one at a
 * time or several in a selection mode. The list lives in a RecyclerView backed by
 * VideoFileAdapter. The adapter is refilled on each start and whenever a local ACTION_START_STOP
 * or ACTION_FILES_RESCAN broadcast arrives while the fragment is started. The public click
 * handlers take item views whose tag holds the row position as a string. They share the
 * inModeSelection flag with the delete button, the back handler and the delete dialog.
 */
package com.ixmeno.screenrecorder.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixmeno.screenrecorder.R;
import com.ixmeno.screenrecorder.model.FileInfo;
import com.ixmeno.screenrecorder.utils.Intents;

import java.io.File;

public class RecListFragment extends Fragment {

    private LinearLayoutManager         oLayoutManager;
    private RecyclerView                oRecyclerView;
    private VideoFileAdapter            oAdapter;
    private FloatingActionButton        oFab;
    /**
     * True while multi-selection is active. Only a long click sets it and only cancelModeSelection
     * clears it, and the delete button is visible exactly while it is true.
     */
    private boolean                     inModeSelection = false;

    /**
     * Registered only between onStart and onStop, so oAdapter already exists whenever this fires;
     * every registered action triggers the same full refill.
     */
    private BroadcastReceiver oReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            oAdapter.refill();
        }
    };


    public static RecListFragment newInstance(){
        return new RecListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View oRes   = inflater.inflate(R.layout.fragment_list, container, false);

        oFab        = ((FloatingActionButton) oRes.findViewById(R.id.fab));
        // Starts hidden because the fragment always opens outside selection mode.
        oFab.hide();
        oFab.setImageResource(R.drawable.ic_delete);
        oFab.setRippleColor(getResources().getColor(R.color.colorPrimaryDark));
        oFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes every item the adapter currently reports as selected, through the same
                // confirmation dialog as a single delete.
                actionAskFileToDelete(oAdapter.getSelectedItems());
            }
        });

        // Получить ссылку на RecyclerView
        oRecyclerView               = (RecyclerView) oRes.findViewById(R.id.list);

        oRecyclerView.setHasFixedSize(true); // когда размер View одинаков, для повышения производительности

        // использовать в RecyclerView LinearLayoutManager
        oLayoutManager              = new LinearLayoutManager(getContext());
        oRecyclerView.setLayoutManager(oLayoutManager);

        oAdapter                   = new VideoFileAdapter(getContext(), this);
        oRecyclerView.setAdapter(oAdapter);


        return oRes;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering before the refill means a rescan broadcast sent right after the refill still
        // reaches the receiver.
        registerReceivers();

        oAdapter.refill();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so a stopped fragment never refills its list.
        unregisterReceivers();
        super.onStop();
    }

    private void registerReceivers() {
        IntentFilter oFilter = new IntentFilter();
        oFilter.addAction(Intents.ACTION_START_STOP);
        oFilter.addAction(Intents.ACTION_FILES_RESCAN);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(oReceiver, oFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oReceiver);
    }


    public void showPopup(View oView) {
        // The tag must be a numeric String: any other tag type fails the cast, and non-numeric
        // text throws NumberFormatException.
        int pos         = Integer.parseInt((String) oView.getTag());
        // The item is resolved once, when the menu opens, and the listener keeps acting on that
        // same FileInfo.
        final FileInfo oItem = oAdapter.getItem(pos);

        PopupMenu oMenu = new PopupMenu(getActivity(), oView);
        oMenu.getMenuInflater().inflate(R.menu.item_menu, oMenu.getMenu());
        oMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_share) {
                    actionShareFile(oItem);
                }
                else {
                    if (item.getItemId() == R.id.menu_delete) {
                        actionAskFileToDelete(new FileInfo[]{oItem});
                    }
                    else if (item.getItemId() == R.id.menu_preview) {
                        actionOpenFileToPlay(oItem);
                    }
                    return false;
                }
                return true;
            }
        });
        oMenu.show();
    }

    private void actionShareFile(FileInfo oItem) {
        Intent oIntent = new Intent(Intent.ACTION_SEND);
        oIntent.setType("video/mp4");
        oIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+oItem.getFileName()));
        oIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.actions_share_title));
        oIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.actions_share_text));
        startActivity(oIntent);
    }

    private void actionAskFileToDelete(final FileInfo[] oItems) {
        AlertDialog.Builder oDlg = new AlertDialog.Builder(getContext(), R.style.DlgTheme);
        oDlg.setTitle(R.string.actions_delete_title);
        // One item puts its name into the message; any other count, for example 3, puts the number
        // into the plural text instead.
        if(oItems.length == 1) {
            oDlg.setMessage(String.format(getString(R.string.actions_delete_text), oItems[0].getName()));
        }
        else {
            oDlg.setMessage(String.format(getString(R.string.actions_delete_text_many), oItems.length));
        }
        oDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Starts true and is ANDed with each result, so a single failed delete or
                // exception makes the toast report failure, while the remaining files are still
                // tried.
                boolean bDeleted = true;
                for (FileInfo oItem : oItems) {
                    try {
                        File oF = new File(oItem.getFileName());
                        bDeleted &= oF.delete();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        bDeleted = false;
                    }
                }
                Toast.makeText(getActivity(), bDeleted ? R.string.actions_delete_deleted : R.string.actions_delete_failed, Toast.LENGTH_LONG).show();
                // This fragment's own receiver listens for this action, so the list is refilled
                // after the deletion.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Intents.ACTION_FILES_RESCAN));
                dialogInterface.dismiss();

                // Leaving selection mode after a bulk delete hides the button and clears the
                // adapter's selection before the refill.
                if(inModeSelection) {
                    cancelModeSelection();
                    oAdapter.refill();
                }
            }
        });
        oDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Toast.makeText(getActivity(), R.string.actions_delete_cancelled, Toast.LENGTH_SHORT).show();
                dialogInterface.dismiss();
            }
        });

        oDlg.show();
    }

    public void onItemClick(View oItemView) {
        int pos         = Integer.parseInt((String) oItemView.getTag());
        FileInfo oItem  = oAdapter.getItem(pos);
        if(inModeSelection) {
            // The view state is mirrored into the FileInfo so that getSelectedItems sees the
            // change.
            boolean   state = !oItemView.isSelected();
            oItemView.setSelected(state);
            oItem.setSelected(state);
            // Deselecting the last selected item leaves selection mode by itself.
            if(!state && oAdapter.getSelectedItems().length == 0){
                cancelModeSelection();
            }
        }
        else {
            actionOpenFileToPlay(oItem);
        }
    }

    public void onItemLongClick(View oItemView) {
        int pos         = Integer.parseInt((String) oItemView.getTag());
        FileInfo oItem  = oAdapter.getItem(pos);
        // A long click only starts selection mode; once in it, plain clicks toggle items and long
        // clicks do nothing.
        if(!inModeSelection) {
            oFab.show();
            inModeSelection = true;
            oItemView.setSelected(true);
            oItem.setSelected(true);
        }
    }

    private void actionOpenFileToPlay(FileInfo oItem) {

        // Plays the file in a VideoFragment shown through the child fragment manager, passing its
        // path under the "filename" argument.
        VideoFragment oDlg = new VideoFragment();
        Bundle oArgs = new Bundle();
        oArgs.putString("filename", oItem.getFileName());
        oDlg.setArguments(oArgs);
        oDlg.show(getChildFragmentManager(), "video");
    }

    /**
     * Returns true when the back press was used up by leaving selection mode, and false so the
     * caller can handle it otherwise.
     */
    public boolean onBackPressed() {
        boolean res = false;
        if(inModeSelection){
            cancelModeSelection();
            res = true;
        }
        return res;
    }

    private void cancelModeSelection() {
        inModeSelection = false;

        oFab.hide();

        oAdapter.resetSelection();
    }
}
