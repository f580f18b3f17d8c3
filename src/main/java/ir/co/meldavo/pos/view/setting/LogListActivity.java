/*
 * Lists the .txt log files in the log directory, newest first, and uploads one when the user taps
 * it. A tap reaches onResult, which records the file's full path in selectedPath and starts
 * SendLogTask. That task zips the file, encodes the archive, and wraps it with the device serial,
 * terminal id and a date-time name into a JSON request that it posts off the main thread.
 * onPostExecute shows the outcome in a confirm dialog. Only on a true status does it delete the
 * log and its zip and reload the list. The single dialog field is shared by every result path and
 * is dismissed before it is replaced and when the activity is destroyed.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import ir.co.meldavo.pos.controller.restws.model.DeviceLogRequest;
import ir.co.meldavo.pos.controller.restws.model.StatusResult;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.LineDividerDecoration;
import ir.co.meldavo.pos.view.base.ResultListener;

import calendar.CalendarUtils;
import calendar.JalaliDate;
import config.AmountLimits;
import app.device.DeviceSerial;
import app.dialog.AlertFragment;
import dialog.DialogFactory;
import files.AppFiles;
import listitem.ListItem;
import logging.Logger;
import navigation.Navigator;
import network.MediaTypes;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import ui.setting.item.SettingSimpleHolder;
import listitem.SettingSimpleItem;
import ui.viewholder.BaseViewHolder;
import util.codec.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class LogListActivity extends ASettingActivity implements ResultListener, AlertFragment.DialogProvider {

    /**
     * Created in setupRecyclerView during onCreate. loadLogFiles calls notifyDataSetChanged on it
     * with no null check, so it relies on the layout containing the RecyclerView.
     */
    private LogAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Replaced rather than cleared on each reload. The adapter reads this field directly, so it
     * sees the new list once notifyDataSetChanged runs.
     */
    private ArrayList<ListItem> logItems = new ArrayList<>();
    /**
     * Never assigned in this class, so every holder is built with the int default of 0.
     */
    private int viewMode;
    /**
     * Full path of the file being sent, kept so onPostExecute can delete it and its zip after a
     * successful upload. A second tap before the first task ends overwrites it.
     */
    private String selectedPath;
    /**
     * The most recent result dialog, kept so checkDialogState can close it before a new one is
     * shown or when the activity is destroyed.
     */
    private Dialog dialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public Dialog createDialog(final Bundle args) {
        // Returns no dialog for any id, so this screen opens nothing through the AlertFragment
        // provider.
        return null;
    }

    @Override
    public void onResult(ListItem item) {

        // The cast holds because loadLogFiles only ever adds SettingSimpleItem rows.
        final SettingSimpleItem logItem = (SettingSimpleItem) item;
        // The title is the bare file name set in loadLogFiles, so a row titled app.txt gives
        // LOG_PATH + "/app.txt".
        selectedPath = AmountLimits.LOG_PATH + "/" + logItem.getTitle();
        new SendLogTask().execute(logItem.getTitle());
    }

    @Override
    public void onBackPressed() {
        Navigator.goBack(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);
        setSupportActionBar(mToolbar = findViewById(R.id.toolbar));
        setupRecyclerView();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Closes a result dialog that is still open so it does not outlive the activity window.
        checkDialogState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, so files created or deleted while the screen was
        // hidden show up correctly.
        loadLogFiles();
        // Turns off the inactivity timeout inherited from the base activity while this screen is
        // in front.
        timeoutEnabled = false;
        removeTimeout();
    }

    private void checkDialogState() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void initToolbar() {
        setToolBarTitle(getString(R.string.setting));
        setToolbarIcon(mToolbar, R.drawable.ic_setting);

        mBackButton = mToolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.goBack(LogListActivity.this, null);
            }
        });
    }

    private void loadLogFiles() {
        // A fresh list is built on each call. Rows are numbered from 0 in sorted order.
        logItems = new ArrayList<>();

        int index = 0;

        File path = new File(AmountLimits.LOG_PATH);
        // If the directory is missing, the list stays empty and the screen shows no rows.
        if (path.exists()) {
            File[] files = path.listFiles();
            // newest files first
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // Returns 1 when f1 is older, which pushes older files later. A file modified
                    // at time 200 therefore sorts before one modified at time 100.
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });
            for (File inFile : files) {
                // Subdirectories are skipped, and so are files with other extensions, including
                // the .zip archives SendLogTask leaves here. The match ignores case, so .TXT also
                // counts.
                if (inFile.isFile()) {
                    if (AppFiles.getExtension(inFile).equalsIgnoreCase(".txt")) {
                        // The running index is used for both of the first two arguments, so the
                        // rows get 0, 1, 2 in sorted order.
                        logItems.add(new SettingSimpleItem(index, index, inFile.getName(), -1));
                        index++;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linLayout = new LinearLayoutManager(getApplicationContext());
            LineDividerDecoration decoration = new LineDividerDecoration(Application.getAppContext());
            recyclerView.addItemDecoration(decoration);
            recyclerView.setLayoutManager(linLayout);
            adapter = new LogAdapter();
            recyclerView.setAdapter(adapter);
        }
        // The toolbar is set up even when the RecyclerView is not found.
        initToolbar();
    }

    public class LogAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        public LogAdapter() {
        }

        @Override
        public int getItemCount() {
            return logItems.size();
        }

        @Override
        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            holder.setModel(logItems.get(position));
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            // Every view type gets the same holder. The activity is passed as the ResultListener,
            // so a tapped row arrives in onResult.
            return new SettingSimpleHolder(LogListActivity.this, parent, LogListActivity.this, viewMode);
        }

        @Override
        public int getItemViewType(int position) {
            return logItems.get(position).getType();
        }
    }

    /**
     * Takes the log file name as its only argument. It returns the server's raw response text, or
     * null when zipping, encoding or posting throws one of the caught exceptions.
     */
    private class SendLogTask extends AsyncTask<String, Integer, String> {


        @Override
        protected String doInBackground(String... strings) {
            try {

                String String_For_File_Name, zippedFileAddress;
                String logListPath = AmountLimits.LOG_PATH;
                // The archive name is the part of the file name before its first dot. For example,
                // "app.txt" gives LOG_PATH/app.zip and "a.b.txt" gives LOG_PATH/a.zip.
                zippedFileAddress = logListPath + "/" + strings[0].split("\\.")[0] + ".zip";
                // The archive holds a single entry: the selected log, given by its absolute path.
                ZipUtils.zipFiles(new String[]{new File(logListPath + "/" + strings[0]).getAbsolutePath()}, zippedFileAddress);
                // The request carries the encoded archive, not the raw log text.
                String encodedFile = AppFiles.encodeFile(zippedFileAddress);

                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());
                JalaliDate jalaliToday = CalendarUtils.createJalaliDate(Application.getAppContext(), today);
                SimpleDateFormat simpleDate = new SimpleDateFormat("HHmmss");
                Date now = new Date();
                String time = simpleDate.format(now);
                // The name sent to the server is the Jalali date in dash form, an underscore, then
                // the current time as HHmmss; at 14:05:09 the suffix is _140509.
                String_For_File_Name = jalaliToday.toDashString() + "_" + time;
                // short busy-wait before sending
                int i = 0;
                while (i < 5000000){
                    i++;
                }
                // The request carries the device serial, a fixed device label, the terminal id for
                // the current switch type, the generated name and the encoded archive.
                DeviceLogRequest model = new DeviceLogRequest(DeviceSerial.getInstance().getSerialNumber(),
                        "Urovo",
                        AppPreferences.getInstance().getTerminalId(AppPreferences.getInstance().getSwitchType()),
                        String_For_File_Name, encodedFile);
                String jsonObject = new Gson().toJson(model);

                // The response string is handed to onPostExecute on the main thread.
                return MediaTypes.post(jsonObject);

            } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the progress dialog opened in onPreExecute before any result dialog appears.
            ProgressDialogManager.getInstance().dismiss();
            try {
                if (s != null) {
                    Logger.log(LogListActivity.this, "Result is : " + s);
                    // The response is parsed as JSON with a boolean status and an optional
                    // description.
                    StatusResult statusResult = new Gson().fromJson(s, StatusResult.class);
                    // A missing status gets the same generic failure dialog as a null response.
                    if (statusResult != null && statusResult.getStatus() != null) {
                        if (statusResult.getStatus()) {
                            checkDialogState();
                            dialog = DialogFactory.createConfirmTextDialog(LogListActivity.this, getString(R.string.log_sended_successfully), -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, true);
                            dialog.show();

                            // The sent log and the zip made from it are removed, and the reload
                            // below drops the row from the list.
                            new File(selectedPath).delete();
                            new File(selectedPath.split("\\.")[0] + ".zip").delete();
                            loadLogFiles();
                        } else {
                            // On a false status, the server's description is shown when present;
                            // otherwise the generic failure text is used.
                            checkDialogState();
                            dialog = DialogFactory.createConfirmTextDialog(LogListActivity.this,
                                    statusResult.getDescription() != null ?
                                            statusResult.getDescription() : getString(R.string.sended_log_not_successfull),
                                    -1, getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    }, true);
                            dialog.show();
                        }
                    } else {
                        checkDialogState();
                        String message = getString(R.string.sended_log_not_successfull);
                        dialog = DialogFactory.createConfirmTextDialog(LogListActivity.this, message, -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, true);
                        dialog.show();
                    }
                } else {
                    checkDialogState();
                    String message = getString(R.string.sended_log_not_successfull);
                    dialog = DialogFactory.createConfirmTextDialog(LogListActivity.this, message, -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, true);
                    dialog.show();
                }
            } catch (Exception ex){
                ex.printStackTrace();
                checkDialogState();
                String message = getString(R.string.sended_log_not_successfull);
                dialog = DialogFactory.createConfirmTextDialog(LogListActivity.this, message, -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts and dismissed in onPostExecute.
            ProgressDialogManager.getInstance().show(LogListActivity.this, getString(R.string.sending), false);
        }
    }
}
