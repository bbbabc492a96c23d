/*
 * Shows an app-update prompt and, when download is tapped, fetches the APK on a background thread,
 * resuming a leftover .tmp file with an HTTP Range request. It checks the MD5 when one was given
 * and opens the system installer. The worker reports progress, success and failure to uiHandler
 * with codes 1, 2 and -1, and only the handler touches views. Files are named after the MD5 of the
 * URL, so a finished APK from an earlier attempt is reused. Success, failure and the cancel button
 * all store the update flag in the "app" preferences.
 */
package com.seldarex.venus.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.venus.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateDialog extends Dialog implements
        View.OnClickListener {
    private String updateInfo;
    private Button downloadBtn;
    private Button cancelBtn;
    private String url;
    private Button downloadingBtn;
    /**
     * Shown in the dialog only when positive; progress uses the HTTP Content-Length instead.
     */
    private long fileSize;
    /**
     * Expected hex digest of the APK; when empty, both the reuse check and the final check accept
     * any file.
     */
    private String md5;

    private File apkDir;
    /**
     * Partial download that stays on disk between attempts so a later tap can resume it; the
     * failure handler deletes it.
     */
    private File tmpFile;
    /**
     * Set by the cancel listener and polled by the download loop, which stops writing once it is
     * true.
     */
    private boolean cancelled;
    /**
     * 1--force (the cancel button is hidden)
     */
    private int forceUpdate;
    /**
     * Lets onClick ignore further download taps while a download runs; reset by the worker and by
     * the handler.
     */
    private boolean downloading = false;


    public UpdateDialog(Context context, String url, String updateInfo,
                        long fileSize, String md5, int force) {
        super(context, R.style.smiley_dialog);
        this.url = url;
        this.updateInfo = updateInfo;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.forceUpdate = force;
    }

    /**
     * Streams the file in 1 KB chunks and returns its lowercase hex digest. A missing file or any
     * error leaves the initial value.
     */
    private String fileMd5(File file) {
        String md5 = "yxj";
        try {
            if (file.exists()) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, length);
                }
                fis.close();
                StringBuffer buf = new StringBuffer();
                byte[] result = digest.digest();
                for (int i = 0; i < result.length; i++) {
                    // Java bytes are signed, so adding 256 turns -1 into 255. Values below 16 get
                    // a leading zero, so each byte is exactly two hex digits, as 10 becomes "0a".
                    int b = result[i];
                    if (b < 0) {
                        b += 256;
                    }
                    if (b < 16) {
                        buf.append("0");
                    }
                    buf.append(Integer.toHexString(b));
                }
                md5 = buf.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }


    /**
     * Hashes the URL text with the default charset, giving a stable file name for each download
     * URL.
     */
    private String md5Of(String text) {
        String res = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            StringBuffer buf = new StringBuffer();
            byte[] result = digest.digest();
            for (int i = 0; i < result.length; i++) {
                int b = result[i];
                if (b < 0) {
                    b += 256;
                }
                if (b < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(b));
            }
            res = buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            res = "yxj";
        }

        return res;
    }

    private void initViews(){
        // Back and outside taps do nothing, so the buttons are the only way out; with forceUpdate
        // 1 the cancel button is hidden as well.
        setCancelable(false);
        Context context = getContext();
        View v = LayoutInflater.from(context).inflate(
                R.layout.update_info_dialog, null);
        TextView infoTV = (TextView) v.findViewById(R.id.update_info_view);
        infoTV.setText(updateInfo);
        TextView fileSizeView = (TextView) v.findViewById(R.id.update_file_size_view);
        // The size line is hidden when the size is unknown, meaning zero or less.
        fileSizeView.setVisibility(fileSize > 0 ? View.VISIBLE : View.GONE);
        fileSizeView.setText(Formatter.formatFileSize(context, fileSize));
        downloadBtn = (Button) v.findViewById(R.id.update_download_btn);
        downloadBtn.setOnClickListener(this);
        downloadingBtn = (Button) v.findViewById(R.id.update_downloading_btn);
        downloadingBtn.setVisibility(View.GONE);
        downloadingBtn.setEnabled(false);
        downloadingBtn.setOnClickListener(this);
        cancelBtn = (Button) v.findViewById(R.id.update_cancel_btn);
        cancelBtn.setOnClickListener(this);
        if (forceUpdate == 1) {
            cancelBtn.setVisibility(View.GONE);
        }
        // Dialog width is the screen width minus 40dp, with height fitting the content.
        int width = UiUtils.getScreenSize().width
                - UiUtils.dpToPx(40);
        setContentView(v, new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void saveUpdateFlag(Boolean flag) {
        SharedPreferences sp = PrefsHelper.getPrefs(getContext(), "app");
        PrefsHelper.putBoolean(sp, "update", flag);
    }

    /**
     * Created with the default constructor on the thread that builds the dialog, so messages from
     * the worker thread are handled there.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String text;
                // arg1 is a percentage, or -1 when the server sent no length, which shows the text
                // without a number.
                if (msg.arg1 >= 0) {
                    text = "正在下载安装包..." + msg.arg1 + "%";
                } else {
                    text = "正在下载安装包...";
                }
                downloadingBtn.setText(text);

            } else if (msg.what == 2) {    //finish
                // Rebuilds the same URL-hash file name that the worker renamed the finished
                // download to.
                File file = new File(apkDir, md5Of(url)
                        + ".apk");
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.parse("file://" + file.toString()),
                        "application/vnd.android.package-archive");
                getContext().startActivity(intent);

                downloading = false;
                // The flag is saved on success and on failure alike.
                saveUpdateFlag(true);
                dismiss();

            } else if (msg.what == -1) {    //failed
                if (tmpFile != null) {
                    tmpFile.delete();
                }
                downloading = false;
                saveUpdateFlag(true);
                dismiss();
                Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == downloadBtn) {
            if (!downloading) {
                // The buttons switch at once, before the thread starts, so the user sees progress
                // instead of the choices.
                downloadingBtn.setVisibility(View.VISIBLE);
                downloadBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            downloading = true;
                            apkDir = new File(FileUtils.getDownloadDir(getContext()));

                            // An existing APK for this URL is reused when no MD5 was given or its
                            // digest matches; a mismatch deletes it and downloads again.
                            File updateFile = new File(apkDir, md5Of(url) + ".apk");
                            String PKGMD5 = fileMd5(updateFile);

                            if (updateFile.exists()) {
                                if (!TextUtils.isEmpty(md5) && !PKGMD5.equals(md5)) {
                                    updateFile.delete();
                                } else {
                                    // Reports 100% and then success without any network access.
                                    uiHandler.obtainMessage(1, 100, 0).sendToTarget();
                                    uiHandler.obtainMessage(2).sendToTarget();
                                    return;
                                }
                            }

                            tmpFile = new File(apkDir, md5Of(url) + ".tmp");

                            long length = 0;
                            if (tmpFile.exists()) {
                                length = tmpFile.length();
                            }

                            // resume the download from the end of the temp file
                            URL urlObj = new URL(url);
                            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                            connection.setRequestMethod("GET");
                            // Asks the server to start at the tmp file's current size; with no tmp
                            // file this is "bytes=0-", the whole file.
                            connection.addRequestProperty("Range", "bytes=" + length + "-");
                            connection.connect();
                            // Any status other than 206 means the full body comes back, so length
                            // is reset, and the stream below overwrites the tmp file instead of
                            // appending to it.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                                length = 0; // the range was ignored: the reply holds the whole file
                            }

                            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile, length > 0));

                            long total = connection.getContentLength();
                            // Example: with 3 MB already on disk and a 7 MB partial reply, total
                            // is 10 MB and the first progress shown is 30%.
                            if (total > 0) total += length; // a Range reply holds only the bytes after length

                            byte[] buffer = new byte[2048];
                            int len;

                            int percentage = total > 0 ? (int) (length * 100 / total) : -1;
                            uiHandler.obtainMessage(1, percentage, 0).sendToTarget();

                            while ((len = bis.read(buffer)) > 0) {
                                // Cancelling stops writing and sends no message. The tmp file
                                // keeps its bytes for a later resume.
                                if (cancelled) {
                                    break;
                                }

                                bos.write(buffer, 0, len);
                                length += len;
                                percentage = total > 0 ? (int) (length * 100 / total) : -1;
                                uiHandler.obtainMessage(1, percentage, 0).sendToTarget();
                            }
                            bos.flush();
                            bos.close();
                            if (!cancelled) {
                                // A digest mismatch is reported as a failure, and the handler then
                                // deletes the tmp file, so the next attempt starts from zero.
                                if (!TextUtils.isEmpty(md5) && !fileMd5(tmpFile).equals(md5)) {
                                    uiHandler.obtainMessage(-1).sendToTarget();
                                } else {
                                    File file = new File(apkDir, md5Of(url)
                                            + ".apk");
                                    // Renaming the finished tmp file to the .apk name is what lets
                                    // the reuse check above skip later downloads.
                                    tmpFile.renameTo(file);
                                    uiHandler.obtainMessage(2).sendToTarget();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception, including a dropped connection, becomes a failure, so
                            // a partial file is deleted instead of kept for resuming.
                            uiHandler.obtainMessage(-1).sendToTarget();
                        }
                        downloading = false;
                    }
                }).start();
            }
        } else if (v == cancelBtn) {
            // Cancelling also stores the update flag, the same as finishing or failing.
            dismiss();
            saveUpdateFlag(true);
        }
    }


}
