/*
 * Holds what a list needs to show one recorded video file. The constructor reads the name,
 * absolute path, size and modification time once, so later changes to the file are not seen. The
 * thumbnail and duration are slow to read, so each is computed on a background task through
 * UICommander and cached in a field. The result is then posted back to the view. Each view is
 * tagged with the file name so that a view rebound to another file in the meantime is left alone.
 */
package com.ixmeno.screenrecorder.model;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.screenrecorder.CaptureApplication;
import com.ixmeno.screenrecorder.R;
import com.ixmeno.screenrecorder.utils.UICommander;

import java.io.File;
import java.io.IOException;

public class FileInfo {
    private String  sName;
    private long    nModifiedTS;
    private long    nSize;
    /**
     * A value of -1 means not yet computed. getDuration returns 0 for an unreadable file, so 0 is
     * cached too and never retried.
     */
    private long    nDuration = -1;
    private String  sFileName;
    private boolean selected = false;
    private Bitmap  oThumb;

    private static final String TAG = "FileInfo";

    public FileInfo(File oFile) {
        sName = oFile.getName();
        sFileName = oFile.getAbsolutePath();
        nSize = oFile.length();
        nModifiedTS = oFile.lastModified();
        Log.d(TAG, "build sFileName='" + sFileName + "'");
    }

    public FileInfo(String sFileName) {
        this(new File(sFileName));
    }

    /**
     * Derived only from the name's hash, so files with the same name in different directories get
     * the same id.
     */
    public long getId() {
        return sName.hashCode();
    }

    public void setPreviewToImageView(final ImageView oImageView) {
        // The tag marks which file this view currently shows; the posted callback compares against
        // it.
        oImageView.setTag(sName);
        if (oThumb == null) {
            // A placeholder icon shows until a thumbnail exists. Each call made while oThumb is
            // still null starts another background job.
            oImageView.setImageResource(R.drawable.ic_videocam_24dp);
            UICommander.execute(new Runnable() {
                @Override
                public void run() {
                    // The bitmap is cached before posting, so later bindings take the else branch
                    // without any background work.
                    oThumb = getPreview();
                    oImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // In a recycled list the view may now belong to another file; its
                            // result is then dropped.
                            if (sName.equals(oImageView.getTag())) {
                                oImageView.setImageBitmap(oThumb);
                            }
                        }
                    });
                }
            });
        } else {
            oImageView.setImageBitmap(oThumb);
        }
    }

    public String getName() {
        return sName;
    }

    /**
     * Uses decimal units with strict comparisons: 2,500,000 bytes gives "2.5 Mb", but exactly
     * 1,000,000 gives "1000.0 kb". The decimal separator follows the default locale.
     */
    public String getSize() {
        if (nSize > 1000000000) {
            return String.format("%.1f Gb", 1f * nSize / 1000000000f);
        } else if (nSize > 1000000) {
            return String.format("%.1f Mb", 1f * nSize / 1000000f);
        } else {
            return String.format("%.1f kb", 1f * nSize / 1000f);
        }
    }

    public String getDate() {
        // The %< flag reuses the same timestamp for each field: day, short month name, four-digit
        // year, then 24-hour time.
        return String.format("%td %<tb %<tY %<tH:%<tM:%<tS", nModifiedTS);
    }

    public void setDurationToTextView(final TextView oTextView) {
        oTextView.setTag(sName);
        if (nDuration == -1) {
            oTextView.setText(R.string.waiting_calculate);
            UICommander.execute(new Runnable() {
                @Override
                public void run() {
                    // The duration is stored before posting, so the re-entrant call below finds it
                    // set and formats it.
                    nDuration = getDuration();
                    oTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sName.equals(oTextView.getTag())) {
                                // Calling itself again now reaches the formatting branch, because
                                // nDuration is no longer -1.
                                setDurationToTextView(oTextView);
                            }
                        }
                    });
                }
            });
        } else {
            // The millisecond value is printed as minutes and seconds: 125000 gives "02:05",
            // 3675000 gives "61:15".
            oTextView.setText(String.format("%02d:%02d", nDuration / 60000, nDuration / 1000 % 60));
        }
    }

    public String getFileName() {
        return sFileName;
    }

    /**
     * Blocks while decoding a frame and can return null when no frame is decoded. It is called
     * from background tasks here and in RecordService.
     */
    public Bitmap getPreview() {
        return ThumbnailUtils.createVideoThumbnail(sFileName,
                MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Blocks while the file is read, so callers run it off the main thread; 0 if no duration is
     * returned, as for a file still being written or damaged.
     */
    public long getDuration() {
        MediaMetadataRetriever oRetriever = new MediaMetadataRetriever();
        oRetriever.setDataSource(CaptureApplication.getContext(), Uri.parse(sFileName));
        String sTime = oRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            oRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sTime != null ? Long.parseLong(sTime) : 0;
    }

    public void setSelected(boolean bVal) {
        selected = bVal;
    }

    public boolean isSelected() {
        return selected;
    }
}
