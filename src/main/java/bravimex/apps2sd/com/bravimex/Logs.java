/*
 * Shows stored log entries grouped by calendar day, with a spinner to pick one day or all days and
 * menu actions that remove entries. onCreate wires the views and adapters and starts LoadLogsTask.
 * That task reads every entry off the UI thread, attaches an app label and groups the entries by
 * day into a fresh map. Back on the UI thread it swaps that map into logsByDate and refills the
 * spinner and the list. The spinner listener and the menu handlers read logsByDate and
 * selectedDate, and after a removal the task runs again unless the loading flag shows one is
 * pending.
 */
package bravimex.apps2sd.com.bravimex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import apps2sd.bravimex.R;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.LogEntry;
import unnamed.TextUtil;

public class Logs extends AppCompatActivity {

    private ProgressWheel progressWheel;
    private View contentView;
    private View emptyView;
    private Spinner dateSpinner;
    private ListView logListView;
    private ArrayAdapter<String> dateAdapter;
    /**
     * Maps a yyyy-MM-dd day key to that day's entries. Those keys sort as text in the same order
     * as in time, so the reversed comparator keeps the most recent day first, which is the order
     * the spinner and the Show all list use.
     */
    private Map<String, List<LogEntry>> logsByDate = new TreeMap<String, List<LogEntry>>(Collections.reverseOrder());
    private LogAdapter logAdapter;
    /**
     * Key of the day currently shown, or the Show all label; null after a load that found nothing.
     * The menu handler reads it to decide what to remove.
     */
    private volatile String selectedDate;
    /**
     * True from construction of a LoadLogsTask until its onPostExecute, so the menu handlers start
     * no second load while one is pending.
     */
    private volatile boolean loading = false;
    /**
     * Pseudo-entry placed at spinner position 0; selecting it lists every day, and Remove current
     * while it is selected calls clearLogs.
     */
    private String showAllLabel = "Show all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Logs");
        setSupportActionBar(toolbar);

        progressWheel = findViewById(R.id.progressWheel);
        progressWheel.stopSpinning();
        contentView = findViewById(R.id.content);
        emptyView = findViewById(R.id.noRecord);
        logListView = findViewById(R.id.listView);
        dateSpinner = findViewById(R.id.date);

        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception e) {

                }
            }
        });

        // The list adapter starts empty; onPostExecute and the spinner listener refill it from
        // logsByDate.
        logAdapter = new LogAdapter(getApplicationContext(), new ArrayList<LogEntry>());
        logListView.setAdapter(logAdapter);

        dateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(dateAdapter);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Rebuilds the list for the chosen item: Show all appends each day's list in map
                // order, newest day first, a known day adds just its list, and any other key
                // leaves the list empty.
                if (dateSpinner.getSelectedItem() != null) {
                    selectedDate = dateSpinner.getSelectedItem().toString();

                    logAdapter.clear();

                    if (selectedDate.equals(showAllLabel)) {
                        for (List<LogEntry> list : logsByDate.values()) {
                            logAdapter.addAll(list);
                        }
                    } else if (logsByDate.containsKey(selectedDate)) {
                        logAdapter.addAll(logsByDate.get(selectedDate));
                    }

                    logAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Loading runs asynchronously; until onPostExecute the content, list and empty views stay
        // hidden behind the progress wheel.
        new LoadLogsTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_remove_current) {
            // Nothing is removed when selectedDate is empty, as it is after a load that found no
            // entries.
            if (!TextUtils.isEmpty(selectedDate)) {

                if (selectedDate.equals(showAllLabel)) {
                    TextUtil.getDatabase(getApplicationContext()).clearLogs();
                } else if (logsByDate.containsKey(selectedDate)) {
                    TextUtil.getDatabase(getApplicationContext()).deleteLogs(logsByDate.get(selectedDate));
                } else {
                    // selectedDate is not a current day key here, so it is re-read from the
                    // spinner and used only if that matches a day.
                    if (dateSpinner.getSelectedItem() != null) {
                        selectedDate = dateSpinner.getSelectedItem().toString();
                    }

                    if (logsByDate.containsKey(selectedDate)) {
                        TextUtil.getDatabase(getApplicationContext()).deleteLogs(logsByDate.get(selectedDate));
                    }
                }

                Toast.makeText(getApplicationContext(), getString(R.string.success), Toast.LENGTH_LONG)
                        .show();

                // The list refreshes by rerunning the load, but no second task starts while one is
                // still pending.
                if (!loading) {
                    new LoadLogsTask().execute();
                }
            }

            return true;
        } else if (id == R.id.action_remove_all) {

            TextUtil.getDatabase(getApplicationContext()).clearLogs();
            Toast.makeText(getApplicationContext(), getString(R.string.success), Toast.LENGTH_LONG)
                    .show();

            if (!loading) {
                new LoadLogsTask().execute();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads, labels and groups all entries in the background, then publishes them to the spinner
     * and list on the UI thread.
     */
    public class LoadLogsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled in the background and handed to logsByDate in onPostExecute, so the UI thread
         * never reads a map that is being rebuilt.
         */
        private final Map<String, List<LogEntry>> loaded = new TreeMap<String, List<LogEntry>>(Collections.reverseOrder());

        public LoadLogsTask() {
            // Set in the constructor rather than in onPreExecute, so the flag is already true
            // between construction and execute.
            loading = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            contentView.setVisibility(View.GONE);
            logListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            progressWheel.spin();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<LogEntry> logs = TextUtil.getDatabase(getApplicationContext()).getLogs();
            Map<String, String> appNames = TextUtil.getAppNames(getApplicationContext());

            String date;
            Date d;
            List<LogEntry> logEntries;
            String appName;

            // Each entry gets an app label and is appended to its day's list, keeping the order
            // getLogs returned within a day. An exception on one entry skips only that entry.
            for (LogEntry logEntry : logs) {
                try {
                    d = new Date(logEntry.getTimestamp());
                    // The day key uses the device's default time zone, so the day an entry falls
                    // on depends on that zone.
                    date = new SimpleDateFormat("yyyy-MM-dd").format(d);

                    if (appNames.containsKey(logEntry.getPackageName())) {
                        appName = appNames.get(logEntry.getPackageName());
                    } else {
                        appName = null;
                    }

                    // Fall back to the package name when no label is known
                    if (appName == null || appName.length() == 0) {
                        appName = logEntry.getPackageName();
                    }

                    logEntry.setAppName(appName);

                    // For three entries on two days, the first entry of each day creates a list
                    // and the other entry joins an existing one, leaving two keys.
                    if (loaded.containsKey(date)) {
                        logEntries = loaded.get(date);
                        logEntries.add(logEntry);
                    } else {
                        logEntries = new ArrayList<LogEntry>();
                        logEntries.add(logEntry);
                        loaded.put(date, logEntries);
                    }
                } catch (Exception e) {

                }

            }

            // Only the lookup map and the source list are cleared; the entries themselves stay
            // referenced from the lists in loaded.
            appNames.clear();
            logs.clear();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The new map replaces the old one whole, on the UI thread, so readers never see a
            // half-built map.
            logsByDate = loaded;
            progressWheel.stopSpinning();
            logListView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);

            dateAdapter.clear();
            logAdapter.clear();

            // With entries present the spinner becomes Show all followed by each day newest first,
            // and position 1, the newest day, is selected and listed; for two stored days the
            // spinner holds three items and shows the later day.
            if (logsByDate.size() > 0) {
                dateAdapter.add(showAllLabel);
                dateAdapter.addAll(logsByDate.keySet());
                dateSpinner.setSelection(1);
                selectedDate = dateAdapter.getItem(1);

                if (logsByDate.containsKey(selectedDate)) {
                    logAdapter.addAll(logsByDate.get(selectedDate));
                }
            } else {
                // A null selectedDate makes Remove current do nothing until the next load finds
                // entries.
                selectedDate = null;
            }

            dateAdapter.notifyDataSetChanged();
            logAdapter.notifyDataSetChanged();

            // An empty spinner means no entries were loaded, so only the empty view is shown.
            if (dateAdapter.getCount() == 0) {
                contentView.setVisibility(View.GONE);
                logListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                logListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            // Cleared last so a removal made from now on starts a fresh load.
            loading = false;
        }
    }

    /**
     * Renders one LogEntry per row; the superclass gets resource id 0 because getView inflates
     * log_row itself.
     */
    public class LogAdapter extends ArrayAdapter<LogEntry> {
        public LogAdapter(Context context, List<LogEntry> logs) {
            super(context, 0, logs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get data item for this position
            LogEntry log = getItem(position);
            RowHolder holder;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflated only when no recycled row is offered; the holder stored as its tag lets
                // later calls skip the four findViewById lookups.
                convertView = getLayoutInflater().inflate(R.layout.log_row, null, false);
                holder = new RowHolder();

                holder.appView = convertView.findViewById(R.id.name);
                holder.titleView = convertView.findViewById(android.support.v4.R.id.title);
                holder.timeView = convertView.findViewById(android.support.v4.R.id.time);
                holder.messageView = convertView.findViewById(R.id.message);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            // A notification's title and message are escaped before Html.fromHtml, so they show as
            // typed.
            holder.appView.setText(Html.fromHtml("App: " + log.getAppName()));
            holder.titleView.setText(Html.fromHtml("Title: " + TextUtils.htmlEncode(log.getTitle())));
            holder.messageView.setText(Html.fromHtml("Message: " + TextUtils.htmlEncode(log.getMessage())));
            // The time text comes from TextUtil.formatTime and goes through Html.fromHtml like the
            // other fields.
            holder.timeView.setText(Html.fromHtml("When: " + TextUtil.formatTime(log.getTimestamp())));

            // Return the completed view to render on screen
            return convertView;
        }
    }


    /**
     * Holds a row's four text views; LogAdapter.getView creates one for each row it inflates.
     */
    static class RowHolder {
        public TextView appView;
        public TextView titleView;
        public TextView messageView;
        public TextView timeView;

        private RowHolder() {
        }
    }
}
