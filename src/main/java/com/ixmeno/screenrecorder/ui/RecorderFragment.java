/*
 * Drives the recording screen: the start/stop button, the elapsed-time label, the microphone
 * switch, the countdown-timer setting and the choice of save folder with its free space. Start and
 * stop are delegated to PortalActivity. The button label follows RecordService.isWorking and is
 * reread on start, on ACTION_START_STOP broadcasts and one second after a click. Settings live in
 * static CaptureApplication fields. Microphone and path changes first go through
 * PortalActivity.checkPermission with this fragment as the callback, and onPermit or onRestrict
 * finish the step. Free space is measured in a task handed to UICommander and cached in nFreeExt
 * and nFreeInt for the path dialog.
 */
package com.ixmeno.screenrecorder.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.screenrecorder.CaptureApplication;
import com.ixmeno.screenrecorder.R;
import com.ixmeno.screenrecorder.service.RecordService;
import com.ixmeno.screenrecorder.utils.Intents;
import com.ixmeno.screenrecorder.utils.UICommander;

import java.io.File;

/**
 * Implements PermissionCallback so that PortalActivity can report permission outcomes back to this
 * screen.
 */
public class RecorderFragment extends Fragment implements PermissionCallback{

    private TextView        oTvTime;
    private TextView        oTvTimer;
    private TextView        oTvPath;
    private TextView        oTvSpace;
    private View            oBtnTimer;
    private View            oBtnPath;
    private View            oFrameStart;
    private TextView        oBtnStart;
    private ImageView       oBtnCircle;
    private Switch          oSwMic;
    /**
     * Free bytes on the default external and internal paths, written by refreshSpace and read by
     * choosePathOpen; both stay 0 until the first refresh stores them.
     */
    private long              nFreeExt;
    private long              nFreeInt;
    
    /**
     * When an "act" extra is present, the circle is selected only for the value "start"; the label
     * is refreshed from the service state either way.
     */
    private BroadcastReceiver oReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("act")){
                oBtnCircle.setSelected(intent.getStringExtra("act").equals("start"));
            }
            initTextMainButton();
        }
    };

    public static Fragment newInstance() {
        return new RecorderFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // View lookups are deferred to onViewCreated, which gets the inflated root.
        return inflater.inflate(R.layout.fragment_portal, container, false);
    }

    @Override
    public void onViewCreated(View oRootView, @Nullable Bundle savedInstanceState) {
        oBtnCircle      = (ImageView) oRootView.findViewById(R.id.btn_circle);
        oFrameStart     = oRootView.findViewById(R.id.frame_start_stop);
        oBtnStart       = (TextView) oRootView.findViewById(R.id.btn_start_stop);
        oFrameStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording is toggled only when a save path is set and storage permission is
                // held; otherwise a toast asks the user to set the path.
                if(!TextUtils.isEmpty(CaptureApplication.FILE_PATH) && haveDiskPermission()){
                    ((PortalActivity)getActivity()).startStopRecording();
                    // The label is reread after 1000 ms, giving the recording time to change
                    // RecordService.isWorking.
                    oBtnStart.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initTextMainButton();
                        }
                    }, 1000);
                }
                else{
                    Toast.makeText(getActivity(), R.string.path_value_shouldbeset, Toast.LENGTH_LONG).show();
                }
            }
        });

        oSwMic = (Switch) oRootView.findViewById(R.id.sw_mic);
        oSwMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is stored first. Turning it on asks for RECORD_AUDIO, and the
                // analytics event is then sent from onPermit; turning it off logs at once.
                CaptureApplication.setMic(oSwMic.isChecked());
                if(CaptureApplication.REC_MIC){
                    checkMicPermission();
                }
                else{
                    EventCollector.createGAEvent("settings", "set_mic", "value_" + CaptureApplication.REC_MIC, 1L);
                }
            }
        });

        oTvTime         = (TextView) oRootView.findViewById(R.id.tv_time);

        oBtnTimer       = oRootView.findViewById(R.id.btn_timer);
        oBtnTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTimer();
            }
        });
        oTvTimer        = (TextView) oRootView.findViewById(R.id.btn_timer_value);
        // Fills the timer label from the stored value as soon as the view exists.
        refreshTimerValueInfo();

        oBtnPath        = oRootView.findViewById(R.id.btn_path);
        oBtnPath.setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View view) {
                choosePath();
            }
        });
        oTvPath         = (TextView) oRootView.findViewById(R.id.btn_path_value);
        oTvSpace        = (TextView) oRootView.findViewById(R.id.btn_path_space);
        // The path is shown only when it is set and writable; otherwise a placeholder appears in
        // the problem colour until a folder is chosen.
        if(!TextUtils.isEmpty(CaptureApplication.FILE_PATH) && haveDiskPermission())
        {
            oTvPath.setText(CaptureApplication.FILE_PATH);
        }
        else{
            oTvPath.setText(R.string.path_value_shouldbeset);
            oTvPath.setTextColor(getResources().getColor(R.color.color_btn_dlg_text_problem));
        }
    }

    /**
     * Hands the measuring to UICommander.execute and posts the label update back through
     * runOnUiThread.
     */
    private void refreshSpace() {
        UICommander.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long nFree  = getFreeSpace(CaptureApplication.FILE_PATH);
                    // Bytes are shown as decimal gigabytes, so 2,500,000,000 bytes becomes 2.5.
                    final String sText = getString(R.string.string_space, 1.0f*nFree/1000/1000/1000);
                    // The update is skipped if the fragment has lost its activity before the
                    // measurement finishes.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                oTvSpace.setText(sText);
                            }
                        });
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                // Each path has its own try, so a failure on one path does not stop the others; a
                // failed measurement keeps the previous cached value.
                try {
                    nFreeExt = getFreeSpace(CaptureApplication.FILE_PATH_DEFAULT_SD);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    nFreeInt = getFreeSpace(CaptureApplication.FILE_PATH_DEFAULT_IN);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * File.getFreeSpace returns 0 for a path that names no partition, such as a folder not yet
     * created, so the parent is tried next. A path with no parent makes new File(null) throw,
     * which the callers catch.
     */
    private static long getFreeSpace(String sPath) {
        long nFree  = new File(sPath).getFreeSpace();
        if(nFree == 0){
            nFree  = new File(new File(sPath).getParent()).getFreeSpace();
        }
        return nFree;
    }

    private boolean haveDiskPermission() {
        // Runtime permissions exist only from Android M; older versions grant the permission at
        // install time.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceivers();

        // Each start refreshes the button label, begins the elapsed-time updates, restores the
        // microphone switch and remeasures free space before logging the screen view.
        initTextMainButton();
        initTextTime();
        initMic();
        refreshSpace();
        
        EventCollector.createGAEvent(getActivity(), getActivity().getClass().getSimpleName(), getClass().getSimpleName());
    }

    /**
     * Only switches the toggle on. The microphone permission is checked again on every start while
     * the setting is on.
     */
    private void initMic(){
        if(CaptureApplication.REC_MIC){
            oSwMic.setChecked(true);
            checkMicPermission();
        }
    }

    /**
     * Reschedules itself every 1000 ms through oTvTime while the fragment is attached, and stops
     * once the activity is gone or the fragment is detached.
     */
    private void initTextTime(){
        if(getActivity() != null && !isDetached()) {
            if (RecordService.isWorking) {
                long nDuration = RecordService.getRecordDuration();
                // The duration in milliseconds as minutes and seconds, so 75000 gives "01:15" and
                // 3675000 gives "61:15".
                oTvTime.setText(String.format("%02d:%02d", nDuration / 60000, nDuration / 1000 % 60));
            } else {
                oTvTime.setText("");
            }

            oTvTime.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initTextTime();
                }
            }, 1000);
        }
    }



    @Override
    public void onStop() {
        unregisterReceivers();
        super.onStop();
    }

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(oReceiver, new IntentFilter(Intents.ACTION_START_STOP));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oReceiver);
    }

    private void initTextMainButton() {
        if(RecordService.isWorking){
            oBtnStart.setText(R.string.btn_main_title_stop);
        }
        else{
            oBtnStart.setText(R.string.btn_main_title_start);
        }
    }

    private void refreshTimerValueInfo() {
        // The stored countdown value is formatted into the timer_value text.
        oTvTimer.setText(String.format(getString(R.string.timer_value), CaptureApplication.START_TIMER));
    }

    /**
     * Opens a dialog with a SeekArc whose label follows the arc while it is dragged; the value is
     * kept only if OK is pressed.
     */
    private void chooseTimer() {
        AlertDialog.Builder oDlg = new AlertDialog.Builder(getContext(), R.style.DlgTheme);
        View oDlgView = LayoutInflater.from(getContext()).inflate(R.layout.view_timer, null);
        oDlg.setView(oDlgView);
        final TextView oTv = (TextView) oDlgView.findViewById(R.id.timer_value);
        final SeekArc oPb = (SeekArc) oDlgView.findViewById(R.id.timer);
        oPb.setProgress(CaptureApplication.START_TIMER);
        oTv.setText(String.format(getString(R.string.timer_value), CaptureApplication.START_TIMER));
        oPb.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                oTv.setText(String.format(getString(R.string.timer_value), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });

        oDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Saved to the static field and to the "capture" preferences under "timer", so it
                // persists; Cancel leaves both untouched.
                CaptureApplication.START_TIMER =  oPb.getProgress();
                refreshTimerValueInfo();
                getContext().getSharedPreferences("capture", Context.MODE_PRIVATE).edit().putInt("timer", CaptureApplication.START_TIMER).apply();
                dialogInterface.dismiss();
                EventCollector.createGAEvent("settings", "set_timer", "value_" + CaptureApplication.START_TIMER, 1L);
            }
        });
        oDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        oDlg.show();
    }

    /**
     * The outcome arrives in onPermit or onRestrict.
     */
    private void checkMicPermission() {
        ((PortalActivity)getActivity()).checkPermission(Manifest.permission.RECORD_AUDIO, this);
    }

    /**
     * The path dialog opens only from onPermit, once storage permission is granted.
     */
    private void choosePath(){
        ((PortalActivity)getActivity()).checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
    }

    /**
     * Builds the internal/external folder chooser, labelled with the free space cached by the last
     * refreshSpace.
     */
    private void choosePathOpen(){
        AlertDialog.Builder oDlg = new AlertDialog.Builder(getContext(), R.style.DlgTheme);
        View oDlgView = LayoutInflater.from(getContext()).inflate(R.layout.view_path, null);
        oDlg.setView(oDlgView);
        final View oBtnInt = oDlgView.findViewById(R.id.path_value_internal);
        final View oBtnExt = oDlgView.findViewById(R.id.path_value_external);
        TextView oTvSizeInt = (TextView)oDlgView.findViewById(R.id.tv_size_internal);
        TextView oTvSizeExt = (TextView)oDlgView.findViewById(R.id.tv_size_external);
        View oTvFreeInt = oDlgView.findViewById(R.id.path_free_internal);
        View oTvFreeExt = oDlgView.findViewById(R.id.path_free_external);
        oTvSizeInt.setText(getString(R.string.string_space, 1.0f*nFreeInt/1000/1000/1000));
        oTvSizeExt.setText(getString(R.string.string_space, 1.0f*nFreeExt/1000/1000/1000));
        // With no SD path, internal is preselected and external is disabled and shows a toast.
        // With no internal path it is the reverse. With both, the current choice is preselected
        // and the two buttons act as a radio pair.
        if(TextUtils.isEmpty(CaptureApplication.FILE_PATH_DEFAULT_SD)){
            oBtnInt.setSelected(true);
            oBtnExt.setEnabled(false);
            oTvSizeExt.setText(R.string.path_value_external_unavailable);
            oTvFreeExt.setVisibility(View.GONE);
            oBtnExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getActivity(), R.string.path_value_external_unavailable_toast, Toast.LENGTH_LONG).show();
                }
            });
        }
        else if(TextUtils.isEmpty(CaptureApplication.FILE_PATH_DEFAULT_IN)) {
            oBtnExt.setSelected(true);
            oBtnInt.setEnabled(false);
            oTvSizeInt.setText(R.string.path_value_internal_unavailable);
            oTvFreeInt.setVisibility(View.GONE);
            oBtnInt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getActivity(), R.string.path_value_internal_unavailable_toast, Toast.LENGTH_LONG).show();
                }
            });
        }
        else{
            oBtnExt.setSelected(CaptureApplication.isExternalPath());
            oBtnInt.setSelected(!CaptureApplication.isExternalPath());
            oBtnInt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    oBtnInt.setSelected(true);
                    oBtnExt.setSelected(false);
                }
            });
            oBtnExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    oBtnExt.setSelected(true);
                    oBtnInt.setSelected(false);
                }
            });
        }


        oDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The choice is read from the selected state: internal if selected, otherwise
                // external.
                if(oBtnInt.isSelected()){
                    CaptureApplication.setInternalPath();
                }
                else{
                    CaptureApplication.setExternalPath();
                }
                oTvPath.setText(CaptureApplication.FILE_PATH);
                oTvPath.setTextColor(getResources().getColor(R.color.colorMainText));
                refreshSpace();
                dialogInterface.dismiss();
                // RecListFragment refills its list on this action, so it shows the files in the
                // new folder.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Intents.ACTION_FILES_RESCAN));
            }
        });
        oDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        oDlg.show();
    }

    /**
     * Nothing needs doing when a request starts.
     */
    @Override
    public void onRequest(String sPermission) {
    }

    @Override
    public void onPermit(String sPermission) {
        // A granted storage permission continues to the folder dialog; a granted microphone
        // permission logs the microphone setting.
        if(sPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            choosePathOpen();
        }
        else if(sPermission.equals(Manifest.permission.RECORD_AUDIO)){
            EventCollector.createGAEvent("settings", "set_mic", "value_" + CaptureApplication.REC_MIC, 1L);
        }
    }

    @Override
    public void onRestrict(String sPermission) {
        // A refused microphone permission turns both the switch and the setting off; a refused
        // storage permission leaves the path as it is.
        if(sPermission.equals(Manifest.permission.RECORD_AUDIO)){
            oSwMic.setChecked(false);
            CaptureApplication.setMic(false);
        }

    }
}
