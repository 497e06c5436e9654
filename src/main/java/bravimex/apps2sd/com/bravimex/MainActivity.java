/*
 * Shows and edits a list of AppRule records, each a package name, a regex and a delay in seconds,
 * kept in the store that TextUtil.getDatabase returns. LoadRecordsTask reads the rules and looks
 * up each one's app icon and label, then fills RecordAdapter; every save, delete or remove-all
 * runs it again and then starts NLService with type 2. showRecordDialog serves both adding and
 * editing, and its browse button fills the package field from a label-sorted list of installed
 * packages shown through PackageAdapter. onCreate checks whether this app is an enabled
 * notification listener and, if not, offers to open the listener settings. The options menu
 * toggles a notification-log preference and passes the new state to NLService with type 3.
 */
package bravimex.apps2sd.com.bravimex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import apps2sd.bravimex.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import unnamed.BackgroundTask;
import unnamed.RateDialog;
import unnamed.AppRule;
import unnamed.TextUtil;

public class MainActivity extends AppCompatActivity{
    ListView listView;
    RecordAdapter adapter;
    /**
     * Id handed to the next new rule; reset from TextUtil.getNextId on every load and raised by
     * one after each insert, so two adds before a reload do not reuse an id.
     */
    int nextId = 0;
    MaterialProgressBar progressBar;
    FloatingActionButton addButton;
    TextView noRecordView;
    /**
     * Tags the notification-listener settings request so onActivityResult can tell its result
     * apart from others.
     */
    int requestCode = 101;

    /**
     * A null rule means add; a non-null rule is edited in place. Fields are prefilled only with
     * non-empty values, and the delay only when above zero, so a rule with delay 0 opens with a
     * blank delay field.
     */
    public void showRecordDialog(final AppRule rule){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_save_record, null);
        final MaterialEditText nameField = dialogView.findViewById(R.id.pName);
        final MaterialEditText regexField = dialogView.findViewById(R.id.regex);
        final MaterialEditText delayField = dialogView.findViewById(R.id.delay);
        if(rule != null){
            if(!TextUtil.isEmpty(rule.getPackageName())) nameField.setText(rule.getPackageName());
            if(!TextUtil.isEmpty(rule.getRegex())) regexField.setText(rule.getRegex());
            if(rule.getDelay()>0) delayField.setText(String.valueOf(rule.getDelay()));
        }
        // autoDismiss(false) keeps the dialog open when Save is rejected, and cancelable(false)
        // stops back or outside taps from closing it, so only Save with valid input or Cancel ends
        // it.
        new MaterialDialog.Builder(this)
                .cancelable(false).autoDismiss(false).title(getString(R.string.save_record))
                .customView(dialogView, false)
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.cancel)).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                String name = nameField.getText().toString().trim();
                String regex = regexField.getText().toString().trim();
                String delayStr = delayField.getText().toString().trim();
                // A blank or unparsable delay falls back to the default 0 passed here.
                int delay = TextUtil.toInt(delayStr, 0);
                // Save is refused only when both the package name and the regex are empty; a rule
                // with just one of them is accepted.
                if(name.length() <= 0 && regex.length() <= 0){
                    new MaterialDialog.Builder(MainActivity.this).title(getString(R.string.error) +"!")
                            .content(getString(R.string.err_fill_fields))
                            .positiveText(getString(R.string.ok)).show();
                }
                else {
                    // The dialog is closed by hand here because autoDismiss is off.
                    dialog.dismiss();
                    if(rule != null){
                        // Edits the existing rule in place and clears its label;
                        // LoadRecordsTask sets the label again from the package name on the next
                        // load.
                        TextUtil.getDatabase(getApplicationContext()).saveRule(rule.setPackageName(name).setLabel("").setRegex(regex).setDelay(delay));
                    }
                    else {
                        // The label starts empty; LoadRecordsTask fills it from the package name
                        // when the list is reloaded.
                        TextUtil.getDatabase(getApplicationContext()).saveRule(new AppRule(nextId, "", name, regex, delay));
                        nextId+=1;
                    }
                    // Reload the list, then notify NLService with type 2; delete and remove-all
                    // follow the same order.
                    new LoadRecordsTask().startTask();
                    startService(new Intent(MainActivity.this, NLService.class).putExtra("type", 2));
                    Toast.makeText(getApplicationContext(), getString(R.string.success), Toast.LENGTH_LONG).show();
                }
            }
        })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
        // The browse button lives inside dialogView, so this listener is attached to the dialog
        // that was just shown.
        dialogView.findViewById(R.id.browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.package_list, null);
                final ProgressWheel wheel = view.findViewById(R.id.progressWheel);
                final ListView list = view.findViewById(R.id.list);
                // Starts empty; the background task fills it once the installed packages are read.
                final PackageAdapter packageAdapter = new PackageAdapter(new ArrayList<PackageInfo>());
                list.setAdapter(packageAdapter);
                final MaterialDialog dialog = new MaterialDialog.Builder(MainActivity.this)
                        .title(getString(R.string.select_package)).customView(view, false)
                        .negativeText(getString(R.string.cancel)).show();
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing a package writes its name into the record dialog's name field
                        // and closes only the picker.
                        PackageInfo info = packageAdapter.getItem(position);
                        nameField.setText(info.packageName);
                        dialog.dismiss();
                    }
                });
                new BackgroundTask(){
                    List<PackageInfo> packages = new ArrayList<PackageInfo>();

                    @Override
                    protected Void doWork(Void... params) {
                        try{
                            final PackageManager pm = getApplicationContext().getPackageManager();
                            // Flags 0 asks for the basic PackageInfo of every installed package.
                            packages = getPackageManager().getInstalledPackages(0);
                            // Each icon is requested here at size 42, the same size
                            // PackageAdapter.getView asks for later; the return value is not kept.
                            for(PackageInfo packageInfo: packages) {
                                TextUtil.getPackageIcon(getApplicationContext(), pm, packageInfo, 42);
                            }
                            // Sorts by app label with String.compareTo, which is case-sensitive:
                            // "Zoo" sorts before "apple" because upper-case letters come first.
                            Collections.sort(packages, new Comparator<PackageInfo>() {
                                @Override
                                public int compare(PackageInfo lhs, PackageInfo rhs) {
                                    return TextUtil.getAppLabel(pm, lhs).compareTo(TextUtil.getAppLabel(pm, rhs));
                                }
                            });
                        }
                        catch (Throwable e){

                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        wheel.spin();
                    }

                    // addAll copies the entries into the adapter's own list, so clearing packages
                    // afterwards leaves the shown rows intact.
                    protected void showPackages(Void feed){
                        wheel.stopSpinning();
                        packageAdapter.clear();
                        packageAdapter.addAll(packages);
                        packages.clear();
                        packageAdapter.notifyDataSetChanged();
                    }

                    @Override
                    protected void onPostExecute(Void feed) {
                        showPackages(feed);
                    }
                }.startTask();
            }
        });
    }

    /**
     * Sets up the toolbar, the list and the add button, checks notification-listener access, loads
     * the rules and may show the battery-optimization snackbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher_white);
        setSupportActionBar(toolbar);

        listView = findViewById(R.id.list);
        adapter = new RecordAdapter(new ArrayList<AppRule>());
        listView.setAdapter(adapter);
        addButton = findViewById(R.id.fab);
        noRecordView = findViewById(R.id.noRecord);
        progressBar = findViewById(R.id.progressWheel);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordDialog(null);
            }
        });
        // Listener access counts as granted only when this app's own package name is among the
        // enabled listener packages.
        final Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext());
        boolean isAlreadyRunning = false;
        final String pkgName = getPackageName();
        for(String p: packageNames){
            if(p.equals(pkgName)) {isAlreadyRunning = true; break;}
        }
        // Without access the user is offered the listener settings; the rate dialog is only
        // considered when access is already granted.
        if(!isAlreadyRunning) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.info))
                    .content(getString(R.string.desc_nls))
                    .positiveText(getString(R.string.ok))
                    .negativeText(getString(R.string.cancel))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Started for result with requestCode so onActivityResult can re-check
                            // access when the user comes back.
                            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), requestCode);
                        }
                    })
                    .show();
        }
        else{
            final RateDialog rateThisApp = new RateDialog(this);
            rateThisApp.setConditions(3,2,3,2);
            rateThisApp.setMessage("It would really help me to continue development and support of the app if you took a moment to rate it. This will not take more than 20 seconds of your time <b>:)</b>");
            rateThisApp.setTitle("Rate Notification Remover");
            rateThisApp.setFooterText("");
            rateThisApp.showIfNeeded();
        }
        try {
            // Keeps the soft keyboard hidden when the activity opens; any failure is ignored.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        catch (Exception e){}
        // Runs on every creation, so the list and NLService are refreshed each time the activity
        // is rebuilt.
        new LoadRecordsTask().startTask();
        startService(new Intent(this, NLService.class).putExtra("type", 2));
        if(TextUtil.isBatteryOptimizationEnabled(this)){
            // Kept in the snackbar field so dispatchTouchEvent can dismiss it; LENGTH_INDEFINITE
            // means it otherwise stays until dismissed.
            snackbar = Snackbar.make(listView, getString(R.string.suggest_no_battery_optimization), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.action_settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivity(intent);

                        }
                    }
            );
            snackbar.show();
        }
    }

    /**
     * Rows of the package picker: icon, app label and package name, reusing recycled rows through
     * PackageViewHolder stored in the view tag.
     */
    public class PackageAdapter extends ArrayAdapter<PackageInfo>{
        PackageManager packageManager = getApplicationContext().getPackageManager();

        public PackageAdapter(List<PackageInfo> packages) {
            super(getApplicationContext(), 0, packages);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PackageViewHolder viewHolder = null;
            PackageInfo info = getItem(position);
            // A row is inflated and its views looked up only when no recycled view is passed in;
            // otherwise the holder cached in its tag is reused.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.package_row, null, false);
                viewHolder = new PackageViewHolder();
                viewHolder.icon = convertView.findViewById(android.support.v4.R.id.icon);
                viewHolder.appName = convertView.findViewById(R.id.appName);
                viewHolder.packageName = convertView.findViewById(R.id.packageName);
                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (PackageViewHolder) convertView.getTag();
            }
            try{
                // A null icon falls back to the default icon; an exception skips only the icon,
                // and the label and package name are still set.
                Drawable iconDrawable = TextUtil.getPackageIcon(getApplicationContext(), packageManager, info, 42);
                if(iconDrawable != null){
                    viewHolder.icon.setImageDrawable(iconDrawable);
                }
                else{
                    viewHolder.icon.setImageDrawable(TextUtil.getDefaultIcon(getApplicationContext()));
                }
            }
            catch (Throwable e){}

            String label = TextUtil.getAppLabel(packageManager, info);
            viewHolder.appName.setText(label);
            viewHolder.packageName.setText(info.packageName);
            return convertView;
        }
    }

    /**
     * Rows of saved rules, showing icon, position number, name, package, regex and delay, with a
     * popup menu for edit and delete.
     */
    public class RecordAdapter extends ArrayAdapter<AppRule>{

        public RecordAdapter(List<AppRule> records) {
            super(getApplicationContext(), 0, records);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RecordViewHolder viewHolder = null;
            final AppRule rule = getItem(position);
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.row, null, false);
                viewHolder = new RecordViewHolder();
                viewHolder.icon = convertView.findViewById(android.support.v4.R.id.icon);
                viewHolder.serial = convertView.findViewById(R.id.serial);
                viewHolder.appName = convertView.findViewById(R.id.appName);
                viewHolder.packageName = convertView.findViewById(R.id.packageName);
                viewHolder.messageView = convertView.findViewById(R.id.regex);
                viewHolder.delayView = convertView.findViewById(R.id.delay);
                viewHolder.moreLayout = convertView.findViewById(R.id.moreLayout);
                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (RecordViewHolder) convertView.getTag();
            }
            try{
                // The icon was set by LoadRecordsTask; rules whose lookup failed have none and get
                // the default icon.
                if(rule.getIcon() != null){
                    viewHolder.icon.setImageDrawable(rule.getIcon());
                }
                else{
                    viewHolder.icon.setImageDrawable(TextUtil.getDefaultIcon(getApplicationContext()));
                }
            }
            catch (Throwable e){}
            // The number is the 1-based list position, not the rule id: position 0 shows "#1".
            viewHolder.serial.setText("#"+String.valueOf(position+1));
            // The name line is hidden when empty, so rows without a name show only the package,
            // message and delay lines.
            if(TextUtil.isEmpty(rule.getName())) viewHolder.appName.setVisibility(View.GONE);
            else viewHolder.appName.setVisibility(View.VISIBLE);
            viewHolder.appName.setText(rule.getName());
            // htmlEncode escapes the user text before it is wrapped in <b>, so a regex such as
            // a<b&c is shown as typed and not parsed as markup.
            viewHolder.packageName.setText(Html.fromHtml(getString(R.string.package_name)+": <b>"+TextUtils.htmlEncode(rule.getPackageName())+"</b>"));
            viewHolder.messageView.setText(Html.fromHtml(getString(R.string.message)+": <b>"+TextUtils.htmlEncode(rule.getRegex())+"</b>"));
            // A delay of 5 shows as "5" plus the seconds string; 0 or less shows the "no" string
            // instead.
            if(rule.getDelay() > 0) viewHolder.delayView.setText(Html.fromHtml(getString(R.string.delay)+": <b>"+rule.getDelay()+" "+getString(R.string.seconds)+"</b>"));
            else viewHolder.delayView.setText(Html.fromHtml(getString(R.string.delay)+": <b>"+getString(R.string.no)+"</b>"));
            // Set again on every getView because a recycled row may now show a different rule; the
            // listener uses the rule captured for this position.
            viewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu moreMenu = new PopupMenu(MainActivity.this, v);
                    getMenuInflater().inflate(R.menu.menu_data_row, moreMenu.getMenu());
                    moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if(item.getItemId() == R.id.action_update){
                                // Edit reuses the add dialog with this rule prefilled, so Save
                                // changes the rule in place.
                                showRecordDialog(rule);
                            }
                            else if(item.getItemId() == R.id.action_delete){
                                new MaterialDialog.Builder(MainActivity.this)
                                        .content(getString(R.string.delete_record))
                                        .positiveText(getString(R.string.yes))
                                        .negativeText(getString(R.string.no))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try{
                                                    // Deletes by id, then reloads and notifies
                                                    // NLService; any exception is shown as a toast with
                                                    // its message.
                                                    TextUtil.getDatabase(getApplicationContext()).deleteRule(rule.getId());
                                                    new LoadRecordsTask().startTask();
                                                    Toast.makeText(getApplicationContext(), getString(R.string.success), Toast.LENGTH_LONG).show();
                                                    startService(new Intent(MainActivity.this, NLService.class).putExtra("type", 2));
                                                }
                                                catch (Exception e){
                                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        })
                                        .show();
                            }
                            // Every menu item is reported as handled.
                            return true;
                        }
                    });
                    moreMenu.show();
                }
            });
            return convertView;
        }
    }

    /**
     * Stays null unless onCreate showed the battery-optimization suggestion.
     */
    Snackbar snackbar;

    /**
     * A finger press outside the snackbar's visible area dismisses it, giving an indefinite
     * snackbar a tap-away close.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            try{
                if(snackbar != null && snackbar.isShown()){
                    Rect dialogBounds = new Rect();
                    snackbar.getView().getGlobalVisibleRect(dialogBounds);
                    // For example, a press on a list row while the snackbar is shown at the bottom
                    // falls outside its bounds and closes it.
                    if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
                        snackbar.dismiss();
                    }
                }
            }
            catch (Throwable e){

            }

        }
        // The event is always passed on, so the same press that closes the snackbar still reaches
        // the view beneath it.
        return super.dispatchTouchEvent(event);
    }

    /**
     * The result code is ignored; access is checked again directly, and the reboot notice is shown
     * only if this app is now an enabled listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            final Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext());
            boolean isAlreadyRunning = false;
            final String pkgName = getPackageName();
            for(String p: packageNames){
                if(p.equals(pkgName)) {isAlreadyRunning = true; break;}
            }
            if(isAlreadyRunning){
                Snackbar.make(listView, getString(R.string.reboot_required), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads every rule with its app icon and label, hiding the list and add button while it runs
     * and restoring them in showRecords.
     */
    public class LoadRecordsTask extends BackgroundTask{
        private List<AppRule> records = new ArrayList<>();
        @Override
        protected Void doWork(Void... params) {
            // nextId is refreshed from the store on each load so new rules continue after the
            // highest saved id.
            nextId = TextUtil.getNextId(getApplicationContext());
            List<AppRule> ruleList = TextUtil.getRules(getApplicationContext());
            for(AppRule rule: ruleList){
                // A failed icon or label lookup is skipped and the rule is still listed, with the
                // default icon in the row.
                try{
                    rule.setIcon(TextUtil.getAppIcon(getApplicationContext(), rule.getPackageName()));
                    rule.setLabel(TextUtil.getAppName(getApplicationContext(), rule.getPackageName(), 42));
                }
                catch (Exception e){}
                records.add(rule);
            }
            // ruleList is emptied once its rules are copied into records.
            ruleList.clear();
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
            // The add button stays hidden until showRecords runs, so no new rule can be started
            // while nextId is being refreshed.
            addButton.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void feed) {
            showRecords(feed);
        }

        /**
         * Replaces the adapter contents with the loaded rules, then empties records so the list is
         * not held twice.
         */
        protected void showRecords(Void feed){
            progressBar.setVisibility(View.GONE);
            adapter.clear();
            for(AppRule rule: records){
                adapter.add(rule);
            }
            records.clear();
            // With no rules the empty-state text is shown instead of the list.
            if(adapter.getCount() == 0){
                noRecordView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            else{
                noRecordView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            // The add button comes back whether or not any rules were found.
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row views cached in each row's tag so getView skips findViewById on recycled rows.
     */
    static class RecordViewHolder{
        public ImageView icon;
        public TextView serial;
        public TextView appName;
        public TextView packageName;
        public TextView messageView;
        public TextView delayView;
        public LinearLayout moreLayout;

        private RecordViewHolder() {}
    }

    static class PackageViewHolder{
        public ImageView icon;
        public TextView appName;
        public TextView packageName;

        private PackageViewHolder() {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The log checkbox reflects pref_log_notification, which counts as on when it has never
        // been set.
        MenuItem item = menu.findItem(R.id.action_log_notification);
        if(item != null){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean isChecked = preferences.getBoolean("pref_log_notification", true);
            item.setChecked(isChecked);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears the adapter at once so the old rows vanish before the reload finishes, then
        // reloads and notifies NLService.
        if (id == R.id.action_remove_all) {
            TextUtil.getDatabase(getApplicationContext()).deleteAll();
            adapter.clear();
            adapter.notifyDataSetChanged();
            new LoadRecordsTask().startTask();
            startService(new Intent(MainActivity.this, NLService.class).putExtra("type", 2));
            Toast.makeText(getApplicationContext(), getString(R.string.success), Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.action_log_notification) {
            // The checkbox is flipped by hand; commit writes the new value synchronously before
            // NLService gets type 3 with the same state.
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("pref_log_notification", item.isChecked()).commit();
            startService(new Intent(MainActivity.this, NLService.class).putExtra("type", 3).putExtra("state", item.isChecked()));
        }

        else if(id == R.id.action_view_logs){
            startActivity(new Intent(this, Logs.class));
        }

        else {
            // Items not handled here go to the superclass, which decides the return value.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Ends the whole app process after the activity is destroyed, so anything else running in
        // this process stops too.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
